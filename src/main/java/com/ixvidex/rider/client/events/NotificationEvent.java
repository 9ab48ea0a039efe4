package com.ixvidex.rider.client.events;

/**
 * Evento que informa si llegó el aviso de llegada del vehículo.
 */
public class NotificationEvent
{
	private boolean isNotification;

	public NotificationEvent(boolean isNotification)
	{
		this.isNotification = isNotification;
	}

	public boolean isNotification()
	{
		return isNotification;
	}
}
