/*
 * Provides a player screen's state unchanged as its data, ignoring any args.
 */
package nl.renmelix.contentproviders;

import nl.renmelix.state.PlayerState;

public class PlayerContentProvider implements ContentProvider<PlayerState, PlayerState> {
    @Override
    public PlayerState getData(PlayerState state, Object... args) {
        return state;
    }
}
