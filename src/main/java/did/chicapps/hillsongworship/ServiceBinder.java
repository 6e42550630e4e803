/*
 * Clients cast the result of onBind to a ServiceBinder of the service type and call getService, as
 * the tests do.
 */
package did.chicapps.hillsongworship;

import android.os.Binder;

/**
 * The Binder that a service hands out in onBind; a client bound in the same process gets the
 * service back from it.
 */
public class ServiceBinder<T> extends Binder
{
  private final T service;

  public ServiceBinder(T service)
  {
    this.service = service;
  }

  public T getService()
  {
    return service;
  }
}
