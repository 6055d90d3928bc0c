package com.bridenix.ui.utils.wizard;

import android.os.Bundle;

import com.bridenix.ui.filebrowser.IFileBrowserListener;

/**
 * What a wizard step may ask of the wizard that shows it (WizardFragment).
 */
public interface IWizardController {

	public enum WizardControlButton {
		WIZARD_CONTROL_BUTTON_BACK,
		WIZARD_CONTROL_BUTTON_NEXT,
		WIZARD_CONTROL_BUTTON_FINISH
	}

	/** Shows the next step, which resumes with the given arguments. */
	public void goToNextStep(Bundle stepArgumentToLoad);

	/** Shows the step after the next one, which resumes with the given arguments. */
	public void skipNextStep(Bundle stepArgumentToLoad);

	/** Shows the previous step, which resumes without arguments. */
	public void goToPrevoiusStep();

	public WizardFactory.WizardType getWizardType();

	public void setButtonVisibility(WizardControlButton buttonToChangeVisibility, boolean setVisible);

	/** Opens the file browser; the listener gets the chosen file. */
	public void openFileBrowserWithListener(IFileBrowserListener listener);
}
