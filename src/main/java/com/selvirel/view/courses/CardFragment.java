/*
 * Inflates a layout holding a CardView and exposes that card, so callers can adjust it after the
 * view exists.
 */
package com.selvirel.view.courses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.selvirel.R;

public class CardFragment extends Fragment{
    private CardView cardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card, container, false);
        cardView = rootView.findViewById(R.id.cardView);
        // Max elevation becomes eight times the current elevation, e.g. 2 gives 16.
        cardView.setMaxCardElevation(cardView.getCardElevation() * 8.0F);
        return rootView;
    }

    /**
     * Null until onCreateView has run.
     */
    public CardView getCardView() {
        return cardView;
    }

}
