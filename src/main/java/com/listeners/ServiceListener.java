/*
 * Single-method callback carrying the id of the tapped cell.
 */
package com.listeners;

/**
 * Told by SearchFilterAdapter which service provider cell was tapped.
 */
public interface ServiceListener {

	void onServiceClicked(int serviceId);
}
