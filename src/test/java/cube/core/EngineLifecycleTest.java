/*
 * Robolectric tests of the CubeEngine singleton's lifecycle and of Log's file writing. The first
 * test drives startup, configuration, resource path set-up, resume and pause, then shutdown. It
 * then checks that the engine can start and register the same user again in one process. The
 * second test puts a plain file where Log's folder goes and checks that an error log turns file
 * writing off instead of failing.
 */
package cube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cube.service.CubeConfig;
import cube.service.CubeEngine;
import cube.service.media.VideoSize;
import cube.utils.CubePreferences;
import cube.utils.Log;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineLifecycleTest {

    @Test
    public void engineStartsConfiguresPausesResumesShutsDownAndStartsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CubeEngine engine = CubeEngine.getInstance();
        CubeConfig config = new CubeConfig();
        config.setVideoSize(VideoSize.VGA);
        engine.setCubeConfig(config);

        assertTrue(engine.startup(context));
        assertTrue(engine.hasStarted());
        // A second startup while the engine is running must be refused with false.
        assertFalse(engine.startup(context));
        assertSame(config, engine.getCubeConfig());

        File dir = new File(context.getFilesDir(), "resources");
        assertTrue(engine.setResourcePath(dir.getPath()));
        // Voice resources go in a voice subfolder of the given path, and setResourcePath must
        // create that folder.
        assertEquals(new File(dir, "voice").getPath(), CubePreferences.getVoiceResourcePath());
        assertTrue(new File(CubePreferences.getVoiceResourcePath()).isDirectory());

        // Foreground state is faked through the activity manager's task list before resume and
        // again before pause.
        TestSupport.setForeground(true);
        engine.resume();
        TestSupport.setForeground(false);
        engine.pause();

        engine.shutdown();
        assertFalse(engine.hasStarted());

        // Signed in, out and in again in the same process.
        TestSupport.startEngine();
        TestSupport.register("30021", "again");
        engine.shutdown();
        // Startup after shutdown must succeed again, and the same user must be able to register
        // once more.
        assertTrue(engine.startup(context));
        TestSupport.register("30021", "again");
    }

    @Test
    public void errorLogWithFileWritingOnGoesOnWhenTheLogFileCannotBeMade() throws Exception {
        // DIRPATH is private, so reflection reads Log's folder path.
        Field field = Log.class.getDeclaredField("DIRPATH");
        field.setAccessible(true);
        // A plain file where the log folder goes: the log file cannot be made there.
        File dir = new File((String) field.get(null));
        dir.getParentFile().mkdirs();
        assertTrue(dir.isFile() || dir.createNewFile());
        Log.isWrite = true;
        try {
            Log.e("EngineLifecycleTest", "no log file");
            assertFalse(Log.isWrite);
        } finally {
            Log.isWrite = false;
            // Resets the flag and removes the blocking file so later tests log normally.
            dir.delete();
        }
    }
}
