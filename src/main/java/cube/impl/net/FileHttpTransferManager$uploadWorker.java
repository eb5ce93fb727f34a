package cube.impl.net;
