// Stand-in for Cell Cloud's NucleusConfig: the settings a node is created with.
package net.cellcloud.core;

public class NucleusConfig {

    public int role = 0;

    public int device = 0;

    public NucleusConfig() {
    }
}
