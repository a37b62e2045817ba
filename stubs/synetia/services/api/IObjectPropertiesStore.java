package synetia.services.api;

import java.util.Map;

import synetia.common.model.IRemoteObject;

/**
 * Stand-in for the host IDE's API: the properties it keeps for each remote object.
 */
public interface IObjectPropertiesStore {

	Map<ObjectProperty, Object> get(IRemoteObject object);
}
