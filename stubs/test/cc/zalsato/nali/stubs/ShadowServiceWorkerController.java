// Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks: a shadow whose
// getInstance() returns one controller that keeps the ServiceWorkerClient the app sets.
package cc.zalsato.nali.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Returns null, whereas the framework's controller returns a ServiceWorkerWebSettings
            // object.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }

        /**
         * Not a framework method; ServiceWorkerController has no getter for the client that was
         * set.
         */
        public ServiceWorkerClient getServiceWorkerClient() {
            return client;
        }
    }

    private static final Controller controller = new Controller();

    @Implementation
    public static ServiceWorkerController getInstance() {
        return controller;
    }
}
