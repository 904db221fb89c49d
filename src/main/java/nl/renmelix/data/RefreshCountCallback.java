/*
 * Counts down one call per fetched name and calls onReadyRefresh with null when the count reaches
 * zero. Errors passed in are ignored, and any calls beyond the count fire it again.
 */
package nl.renmelix.data;

import java.util.Collection;

import nl.renmelix.state.FetchCallBack;
import nl.renmelix.utils.Callback;

class RefreshCountCallback implements FetchCallBack {
    final CommonDataManager owner;
    final Collection names;
    private int count;
    final Callback onReadyRefresh;
    RefreshCountCallback(CommonDataManager owner,Collection names,Callback onReadyRefresh) {
        this.owner = owner;
        this.names = names;
        this.onReadyRefresh = onReadyRefresh;
        count = names.size();
    }

    @Override
    public void onCallback(Throwable error, Object... args) {
        if(--count<=0){
            onReadyRefresh.onCallback(null);
        }
    }

}
