package com.dortatra.nightscreen;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdRequest$Builder;
import com.google.android.gms.ads.AdView;

/**
 * Shows a banner ad for non-Pro users only.
 */
public class MainActivity$AdFragment extends Fragment {
    private AdView adView;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.adView = (AdView) getView().findViewById(R.id.adView);
        // For Pro users the view is hidden and the field set to null, so no lifecycle method below
        // touches it.
        if (ProStatus.isPro(getActivity())) {
            this.adView.setVisibility(8);
            this.adView = null;
            return;
        }
        AdRequest adRequest = new AdRequest$Builder().build();
        this.adView.loadAd(adRequest);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ad, container, false);
    }

    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    public void onPause() {
        // The ad is paused before super and resumed after super, so it is inactive whenever the
        // fragment is.
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }
}
