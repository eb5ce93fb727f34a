/*
 * Empty listener interface; implementing it requires no methods.
 */
package cube.service;

public interface CubeEngineListener {

}
