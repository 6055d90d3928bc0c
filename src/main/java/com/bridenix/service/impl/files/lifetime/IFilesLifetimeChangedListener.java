/*
 * Callback a receiver uses to make file lifetime monitoring re-read its setting.
 */
package com.bridenix.service.impl.files.lifetime;

public interface IFilesLifetimeChangedListener
{
	void updateLifetimeMonitoringState();
}
