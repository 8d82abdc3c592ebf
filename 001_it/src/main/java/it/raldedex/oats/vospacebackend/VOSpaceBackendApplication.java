/*
 * Sets up the Restlet application whose router sends both the bare resource path and the path with
 * a trailing parameters segment to the same resource class.
 */
package it.raldedex.oats.vospacebackend;

import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.routing.Router;

public class VOSpaceBackendApplication extends Application {
    
    @Override
    public synchronized Restlet createInboundRoot() {
        
        Router router = new Router( getContext());
        router.attach("/myResource", VOSpaceBackendResource.class );
        router.attach("/myResource/{parameters}", VOSpaceBackendResource.class ); 
        //e.g. http://localhost:8182/myResource?param1=value1&param2=value2
        
        return router;
        
    }

}
