package cube.service;

import android.content.Context;

import cube.core.EngineRoot;
import cube.service.call.CallService;
import cube.service.conference.ConferenceService;
import cube.service.group.GroupService;
import cube.service.live.LiveChannelService;
import cube.service.media.MediaService;
import cube.service.message.MessageService;
import cube.service.whiteboard.WhiteboardService;

/**
 * Cube engine is a main entry of Cube SDK.
 */
public abstract class CubeEngine {

    /**
     * Built once in the static initializer, so getInstance never returns null and always returns
     * the same EngineRoot object.
     */
    private final static CubeEngine instance;

    static {
        // Init instance
        instance = new EngineRoot();
    }

    /**
     * Protected so that only subclasses, such as EngineRoot, can construct an engine.
     */
    protected CubeEngine() {
    }

    /**
     * Get the engine instance.
     *
     * @return Return the instance of {@link CubeEngine}.
     */
    public final static CubeEngine getInstance() {
        // There is no lazy creation or locking; the instance exists as soon as the class is
        // loaded.
        return CubeEngine.instance;
    }

    /**
     * Set engine configuration.
     *
     * @param config Configuration.
     */
    public abstract void setCubeConfig(CubeConfig config);

    /**
     * Get engine configuration.
     *
     * @return Configuration instance.
     */
    public abstract CubeConfig getCubeConfig();

    /**
     * Set service resource path.
     *
     * @param path Resource path.
     * @return Return whether successful.
     */
    public abstract boolean setResourcePath(String path);

    /**
     * Get application context.
     *
     * @return Application context.
     */
    public abstract Context getContext();

    /**
     * Add the registration listener.
     *
     * @param listener Registration listener.
     */
    public abstract void addRegistrationListener(RegistrationListener listener);

    /**
     * Remove the registration listener.
     *
     * @param listener Registration listener.
     */
    public abstract void removeRegistrationListener(RegistrationListener listener);

    /**
     * Get session of current engine.
     *
     * @return The engine's session.
     */
    public abstract Session getSession();

    /**
     * To check the specified Cube identifier whether has been registered to.
     *
     * @param cubeId Cube identifier.
     * @return Return whether the identifier is registered.
     */
    public abstract boolean isRegistered(String cubeId);

    /**
     * Launch engine.
     *
     * @param context application context.
     * @return Return whether successful.
     */
    public abstract boolean startup(Context context);

    /**
     * Shutdown engine.
     */
    public abstract void shutdown();

    /**
     * Pause engine.
     */
    public abstract void pause();

    /**
     * Resume engine.
     */
    public abstract void resume();

    /**
     * Cube application login.
     *
     * @param cubeIdentifier Cube identifier. Unique string, such a email address, phone number.
     * @param cubeSecret     Password.
     * @return Return whether successful.
     */
    public abstract boolean register(String cubeIdentifier, String cubeSecret);

    /**
     * Cube application login.
     *
     * @param cubeIdentifier Cube identifier. Unique string, such a email address, phone number.
     * @param cubeSecret     Password.
     * @param domainName     Domain name.
     * @return Return whether successful.
     */
    public abstract boolean register(String cubeIdentifier, String cubeSecret, String domainName);

    /**
     * Get engine root service of engine.
     *
     * @return The instance of {@link ConferenceService}.
     */
    public abstract ConferenceService getConferenceService();

    /**
     * Like getConferenceService, this and the getters below are supplied by the EngineRoot
     * instance; their behaviour before startup depends on that class.
     */
    public abstract LiveChannelService getLiveChannelService();

    public abstract MessageService getMessageService();

    public abstract MediaService getMediaService();

    public abstract GroupService getGroupService();

    public abstract WhiteboardService getWhiteboardService();

    /**
     * Check if the engine already started by startup.
     *
     * @return Return whether the engine already started.
     */
    public abstract boolean hasStarted();

    /**
     * Cube application logout.
     *
     * @return Return whether the operation is successful.
     */
    public abstract boolean unregister();

    /**
     * Get call service instance
     * @return {@link CallService}
     */
    public abstract CallService getCallService();

}
