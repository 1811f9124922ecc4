package sdk.call;

public class AppEventDispatcher {

    /**
     * Static, so lifecycle events are passed without holding a dispatcher instance.
     */
    public static void dispatch(AppLifecycleEvent event){
    }
}
