package cube.core;

import org.a.c;

public interface ResponseHandler {
    void onResponse(int code, c response);
}
