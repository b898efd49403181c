// Stand-in for the Cardboard SDK's activity (not served): passes pause and resume on to its view.
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

public class CardboardActivity extends Activity {
    private CardboardView cardboardView;

    public void setCardboardView(CardboardView view) {
        cardboardView = view;
    }

    /**
     * Never called in this stub, whereas the real activity calls it when the Cardboard trigger is
     * pulled.
     */
    public void onCardboardTrigger() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cardboardView != null) cardboardView.onResume();
    }

    @Override
    protected void onPause() {
        if (cardboardView != null) cardboardView.onPause();
        super.onPause();
    }
}
