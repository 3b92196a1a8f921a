/*
 * Shows a success icon with a check animation. The animation is loaded once the view exists and
 * started on every resume, so it plays again whenever the screen returns to the foreground. It is
 * cancelled on pause so it does not keep running while the screen is paused.
 */
package com.ixtatix.instantphr.iphr.fragment.reading;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ca.mywellnessfile.phr.R;

public class VitalSnapSuccessFragment extends Fragment {

	private Animation checkAnimation;
	private ImageView icon;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_vitalsnap_success, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		icon = (ImageView)view.findViewById(R.id.fragment_vitalsnap_succes_icon);
		checkAnimation = AnimationUtils.loadAnimation(view.getContext().getApplicationContext(), R.anim.check_animation);

	}

	@Override
	public void onResume() {
		super.onResume();
		if (icon != null) {
			icon.startAnimation(checkAnimation);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (checkAnimation != null) {
			checkAnimation.cancel();
		}
	}
}
