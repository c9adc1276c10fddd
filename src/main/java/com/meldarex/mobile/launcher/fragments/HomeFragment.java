/*
 * Home screen that edits the player nickname, shows the last server played and connects to it.
 * Valid nicknames are published through NicknameStore as the user types and again on pause, and
 * the play button validates and publishes the trimmed name before connecting. The last server is
 * reloaded from LastServerStore on create, on resume and through the callback given to the
 * password dialog; when none is stored, play switches MainActivity to tab index 1, the same tab as
 * the find-servers link. View fields are cleared in onDestroyView, and several methods check
 * isAdded or null before using them.
 */
package com.meldarex.mobile.launcher.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.MainActivity;
import com.meldarex.mobile.launcher.adapters.ServerInformationFragment;
import com.meldarex.mobile.launcher.data.LastServerStore;
import com.meldarex.mobile.launcher.util.BackgroundTexture;
import com.meldarex.mobile.launcher.util.ButtonAnimator;
import com.meldarex.mobile.launcher.util.NicknameStore;
import com.meldarex.mobile.launcher.util.NicknameValidator;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;

import java.io.IOException;

public class HomeFragment extends Fragment {
	private View rootView;
	private EditText nickname;
	private SAMPServerInfo lastServer;
	private View connectingOverlay;
	private View lastServerCard;
	private View noLastServer;
	private TextView lastServerName;
	private TextView lastServerMeta;
	private TextView lastServerStatus;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		BackgroundTexture.applyMonochrome(view.findViewById(R.id.home_background_texture));
		rootView = view;
		nickname = view.findViewById(R.id.home_nickname);
		connectingOverlay = view.findViewById(R.id.connecting_overlay);
		lastServerCard = view.findViewById(R.id.home_last_server_card);
		noLastServer = view.findViewById(R.id.home_no_last_server);
		lastServerName = view.findViewById(R.id.home_last_server_name);
		lastServerMeta = view.findViewById(R.id.home_last_server_meta);
		lastServerStatus = view.findViewById(R.id.home_last_server_status);

		loadNickname();
		nickname.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable editable) {
				// Publishes on every edit that leaves a valid name, without showing errors;
				// invalid text while typing is not stored.
				if (NicknameValidator.isValid(editable.toString())) {
					publishNickname(editable.toString(), false);
				}
			}
		});

		refreshLastServer();

		View playButton = view.findViewById(R.id.play_button);
		playButton.setOnTouchListener(new ButtonAnimator(requireContext(), playButton));
		playButton.setOnClickListener(v -> playLastServer());
		view.findViewById(R.id.home_find_servers).setOnClickListener(v ->
				((MainActivity) requireActivity()).selectMainTab(1));

		bindLink(view.findViewById(R.id.home_discord), "https://discord.gg/example-invite", "Discord");
		bindLink(view.findViewById(R.id.home_web), "https://launcher.example", "Web");
		return view;
	}

	private void playLastServer() {
		if (lastServer == null) {
			((MainActivity) requireActivity()).selectMainTab(1);
			return;
		}
		// An invalid or unsaved name stops the launch, and saveNickname has already put the error
		// on the field.
		if (!saveNickname()) return;
		if (lastServer.getHasPassword()) {
			// Servers with a password go through the dialog, which receives refreshLastServer as
			// its callback.
			new ServerInformationFragment(requireActivity(), lastServer, this::refreshLastServer).show();
			return;
		}
		// The overlay is shown before connecting and hidden again when connectToServer returns
		// false; on success it stays until onResume hides it.
		connectingOverlay.setVisibility(View.VISIBLE);
		if (!((MainActivity) requireActivity()).connectToServer(lastServer, "")) {
			connectingOverlay.setVisibility(View.GONE);
		}
	}

	private void loadNickname() {
		String value = NicknameStore.read(requireContext());
		if (!value.isEmpty()) {
			nickname.setText(value);
			// Puts the cursor at the end of the restored name.
			nickname.setSelection(nickname.length());
		}
	}

	private boolean saveNickname() {
		// Unlike the typing path, this one trims before validating and saving.
		String value = nickname.getText().toString().trim();
		if (!NicknameValidator.isValid(value)) {
			nickname.setError(NicknameValidator.errorMessage());
			nickname.requestFocus();
			return false;
		}
		try {
			// A false return and an IOException both count as failure and put the same error on
			// the field.
			if (!NicknameStore.publish(requireContext(), value)) {
				nickname.setError("No se pudo guardar el nombre");
				return false;
			}
		} catch (IOException ex) {
			Log.e("SampGo", "Could not save player name", ex);
			nickname.setError("No se pudo guardar el nombre");
			return false;
		}
		MainActivity.hideKeyboard(requireActivity());
		return true;
	}

	private void publishNickname(String value, boolean reportError) {
		// Skips silently when detached or invalid; errors are shown on the field only when
		// reportError is true.
		if (!isAdded() || !NicknameValidator.isValid(value)) return;
		try {
			if (!NicknameStore.publish(requireContext(), value) && reportError && nickname != null) {
				nickname.setError("No se pudo guardar el nombre");
			}
		} catch (IOException ex) {
			Log.e("SampGo", "Could not publish player name", ex);
			if (reportError && nickname != null) nickname.setError("No se pudo guardar el nombre");
		}
	}

	private void refreshLastServer() {
		// requireContext throws once detached, which can happen when the dialog callback runs
		// late.
		if (!isAdded()) return;
		lastServer = LastServerStore.load(requireContext());
		boolean hasServer = lastServer != null;
		lastServerCard.setVisibility(hasServer ? View.VISIBLE : View.GONE);
		noLastServer.setVisibility(hasServer ? View.GONE : View.VISIBLE);
		if (!hasServer) return;

		lastServerName.setText(lastServer.getServerName());
		lastServerMeta.setText(lastServer.getAddress() + ":" + lastServer.getPort());
		// A positive max count means player counts are stored: 12 of 50 players at 80 ms shows
		// "12/50 jugadores · 80 ms", and a negative ping leaves off the ms part; otherwise only
		// the password state is shown.
		if (lastServer.getMaxPlayerCount() > 0) {
			String status = lastServer.getCurrentPlayerCount() + "/" + lastServer.getMaxPlayerCount() + " jugadores";
			if (lastServer.getPing() >= 0) status += " · " + lastServer.getPing() + " ms";
			lastServerStatus.setText(status);
		} else {
			lastServerStatus.setText(lastServer.getHasPassword() ? "REQUIERE CONTRASEÑA" : "LISTO PARA JUGAR");
		}
	}

	private void bindLink(View view, String url, String label) {
		// A null or blank URL dims the view to 72 percent opacity and shows a coming-soon toast
		// instead of opening a browser.
		view.setAlpha(url == null || url.trim().isEmpty() ? 0.72f : 1f);
		view.setOnClickListener(v -> {
			if (url != null && !url.trim().isEmpty()) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				Toast.makeText(requireContext(), label + " de SampGo: próximamente", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (rootView != null) {
			// Moves focus to the root so the nickname field does not take focus and bring up the
			// keyboard.
			rootView.requestFocus();
		}
		if (connectingOverlay != null) {
			// Clears the overlay that may still show from a successful connect.
			connectingOverlay.setVisibility(View.GONE);
		}
		if (isAdded()) {
			MainActivity.hideKeyboard(requireActivity());
			// Reloads the stored name only when the field is not focused, so text being typed is
			// not overwritten.
			if (nickname != null && !nickname.hasFocus()) loadNickname();
			refreshLastServer();
		}
	}

	@Override
	public void onPause() {
		// Saves a valid name when leaving the screen, even if it was never used to play.
		if (nickname != null) publishNickname(nickname.getText().toString(), false);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Drops view references so the destroyed layout can be freed while the fragment lives on.
		rootView = null;
		connectingOverlay = null;
		lastServerCard = null;
		noLastServer = null;
		nickname = null;
		lastServerName = null;
		lastServerMeta = null;
		lastServerStatus = null;
		super.onDestroyView();
	}
}
