package com.belsania.multichef.data;

import android.content.AsyncQueryHandler;
import android.content.Context;

/**
 * Runs the screens' inserts, updates and deletes on a worker thread.
 */
public class QueryHandler extends AsyncQueryHandler {
    public QueryHandler(Context context) {
        super(context.getContentResolver());
    }
}
