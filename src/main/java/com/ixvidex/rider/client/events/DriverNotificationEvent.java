package com.ixvidex.rider.client.events;

/**
 * Evento con un aviso para el pasajero. Global marca los avisos guardados, que se muestran en un
 * diálogo; los demás se muestran como un banner con el título y el mensaje.
 */
public class DriverNotificationEvent
{
	private boolean global;
	private String message;
	private String title;

	public DriverNotificationEvent(boolean global, String message, String title)
	{
		this.global = global;
		this.message = message;
		this.title = title;
	}

	public boolean isGlobal()
	{
		return global;
	}

	public String getMessage()
	{
		return message;
	}

	public String getTitle()
	{
		return title;
	}
}
