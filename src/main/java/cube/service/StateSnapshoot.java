/*
 * Empty public class with no state or behaviour of its own.
 */
package cube.service;

public class StateSnapshoot {
}
