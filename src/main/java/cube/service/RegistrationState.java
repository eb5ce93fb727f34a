/*
 * The five registration stages a Session records through setRegistrationState.
 */
package cube.service;

public enum RegistrationState {
    RegistrationNone,
    RegistrationProgress,
    RegistrationSucceed,
    RegistrationCleared,
    RegistrationFailed
}
