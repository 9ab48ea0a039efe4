package com.ixvidex.rider.client.events;

/**
 * Evento que avisa que el vehículo llegó, con el título y el mensaje a mostrar.
 */
public class ArrivalNotificationEvent
{
	private String title;
	private String message;

	public ArrivalNotificationEvent(String title, String message)
	{
		this.title = title;
		this.message = message;
	}

	public String getTitle()
	{
		return title;
	}

	public String getMessage()
	{
		return message;
	}
}
