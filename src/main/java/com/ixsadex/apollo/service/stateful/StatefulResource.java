/*
 * Interface that gives a stateful resource the Jersey URI info, the servlet context, the container
 * request and the servlet response of the current call.
 */
package com.ixsadex.apollo.service.stateful;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;

import org.glassfish.jersey.server.ExtendedUriInfo;

public interface StatefulResource {
  ExtendedUriInfo getUriInfo();

  ServletContext getServletContext();

  ContainerRequestContext getRequest();

  HttpServletResponse getResponse();
}
