package it.raldedex.oats.vospacebackend;

import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.routing.Router;

/**
 * 
 * VOSpaceBackendApplication initializes the URIs handled by the backend.
 * 
 *
 */
public class VOSpaceBackendApplication extends Application{
	/**
	 * Creates a root Restlet that will receive all incoming calls.
	 */
	@Override
	public synchronized Restlet createInboundRoot() {
		Router router = new Router(getContext());
		// Both routes go to the same resource; the templated one exposes security_token,
		// unique_file_id_string and fileToManage as request attributes.
		router.attach("/myResource", VOSpaceBackendResource.class);
		
		router.attach("/myResource/{security_token}/{unique_file_id_string}/{fileToManage}", VOSpaceBackendResource.class);

		return router;
	}
}
