/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): an app's
 * server settings.
 */
package org.brivirel.distribution;

public class ServerSettings {
}
