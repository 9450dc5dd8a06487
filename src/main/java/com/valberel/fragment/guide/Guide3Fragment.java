/*
 * Last guide page: it draws its background through BitmapUtil and wires a start button that saves
 * the guide setting and opens MainActivity. The checkbox is read only when the button is clicked.
 */
package com.valberel.fragment.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.valberel.R;
import com.valberel.activity.MainActivity;
import com.valberel.util.BitmapUtil;
import com.valberel.util.ConfigUtil;
import com.valberel.wrapper.ConfigWrapper;

public class Guide3Fragment extends Fragment {
	private CheckBox isshow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.guide3, null);
		BitmapUtil bitmapUtil = new BitmapUtil();
		bitmapUtil.setBackground(getActivity(), R.drawable.guide3, view);
		Button startUseBtn = (Button) view.findViewById(R.id.guide_startuse);
		isshow = (CheckBox) view.findViewById(R.id.guide_isshow);
		bindEvent(startUseBtn);
		return view;
	}

	private void bindEvent(Button startUseBtn) {
		startUseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					boolean val = isshow.isChecked();
					// The checkbox value is stored inverted: checked saves showGuide as false, and
					// unchecked saves it as true.
					if (val) {
						val = false;
					} else {
						val = true;
					}
					// The saved config is loaded, changed and written back before MainActivity
					// starts. finish then closes the host activity, so it is not left on the back
					// stack behind the new one.
					ConfigWrapper wrapper = ConfigUtil.getConfig(getActivity());
					wrapper.setShowGuide(val);
					ConfigUtil.saveConfig(getActivity(), wrapper);
					Intent intent = new Intent(getActivity(), MainActivity.class);
					getActivity().startActivity(intent);
					getActivity().finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

}
