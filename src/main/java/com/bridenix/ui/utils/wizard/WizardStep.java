/*
 * Base for one wizard page. Its view is built once by the subclass's initializeStepView on the
 * first getStepView call and reused after that. The arguments from the last onResumeStep are kept
 * for the fragment to save, and the controller set by the fragment lets the page move the wizard.
 * The other hooks do nothing by default.
 */
package com.bridenix.ui.utils.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bridenix.ui.KeyboardEventListener;

public abstract class WizardStep implements KeyboardEventListener {

	protected View mStepView = null;
	protected Context mContext = null;
	protected IWizardController mWizardController = null;
	protected Bundle mArguments = null;
	
	public WizardStep(Context context) {
		
		mContext = context;
	}
	
	public View getStepView() {

		if (mStepView == null) {
			
			initializeStepView();
		}
		
		return mStepView;
	}
	
	public Bundle getArguments() {
		
		return mArguments;
	}
	
	public void setWizardController(IWizardController wizardController) {
		
		mWizardController = wizardController;
	}

	public void onResumeStep(Bundle arguments) {
		
		mArguments = arguments;
	}
	
	public void onPauseStep() {
		
	}
	
	public void validateStep() {
		
		
	}
	
	protected abstract void initializeStepView();
	
	@Override
	public void OnKeyboardShow() {
		
		
	}
	
	@Override
	public void OnKeyboardHide() {
		
		
	}
}
