// Stand-in for Cell Cloud's SingletonException: thrown when a singleton is created twice.
package net.cellcloud.exception;

public class SingletonException extends Exception {

    public SingletonException(String message) {
        super(message);
    }
}
