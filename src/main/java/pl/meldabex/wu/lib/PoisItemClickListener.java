/*
 * Callback that hands the Room of a clicked item to its listener.
 */
package pl.meldabex.wu.lib;

import pl.meldabex.wu.data.entities.Room;

public interface PoisItemClickListener
{
    public void OnPoisItemClicked(Room selectedRoom);
}
