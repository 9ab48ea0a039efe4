package com.ixvidex.rider.client.events;

/**
 * Evento que informa si el viaje es una reserva.
 */
public class ReservationEvent
{
	/**
	 * The flag can still be changed through setReservation after the event is created.
	 */
	private boolean isReservation;

	public ReservationEvent(boolean isReservation)
	{
		this.isReservation = isReservation;
	}

	public boolean isReservation()
	{
		return isReservation;
	}

	public void setReservation(boolean reservation)
	{
		isReservation = reservation;
	}
}
