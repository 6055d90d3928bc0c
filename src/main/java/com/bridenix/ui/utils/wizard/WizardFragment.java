/*
 * Hosts a multi-page wizard. The pages, the wizard type and the title are put in static fields by
 * setParameters, which has to run before the fragment is created, since onCreate hands the
 * fragment to every page as its controller. One page's view at a time sits in the frame container.
 * loadStepView swaps that view in and sets the back, next and finish buttons by the page's
 * position. Pages move the wizard through the IWizardController methods, and the current page
 * number and arguments are kept in static fields across a pause.
 */
package com.bridenix.ui.utils.wizard;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bridenix.R;
import com.bridenix.backup.BackupRestoreEvent;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.KeyboardEventListener;
import com.bridenix.ui.KeyboardEventListenerLayout;
import com.bridenix.ui.createcertificate.CheckPaymentFragment;
import com.bridenix.ui.filebrowser.FileBrowser;
import com.bridenix.ui.filebrowser.FileBrowserManager;
import com.bridenix.ui.filebrowser.IFileBrowserListener;
import com.bridenix.ui.settings.SettingsFragment;

import java.util.ArrayList;

public class WizardFragment extends Fragment implements IWizardController, KeyboardEventListener {

	/**
	 * Static, so every instance of the fragment shares the one list from setParameters, and the
	 * pages keep their views between instances.
	 */
	static ArrayList<WizardStep>mSteps;
	public static WizardFactory.WizardType mType;
	static String titleString;
	
	ImageView logo = null;
	TextView title = null;
	FrameLayout stepContainer = null;
	
	Button backButton = null;
	Button nextButton = null;
	Button cancelButton = null;
	Button finishButton = null;
	View navigationButtonsContainer = null;
	
	WizardStep currentStep = null;
	/**
	 * Stays -1 until onCreateView sets it to 0; an instance whose view is rebuilt keeps its page
	 * number.
	 */
	int currentStepNumber = -1;
	
	/**
	 * Written by onPause and cleared together with the bundle below, so a -1 here always comes
	 * with a null bundle.
	 */
	static int currentStepNumberSavedInstance = -1;
	static Bundle currentStepBundleSavedInstance = null;
	
	public static void setParameters(WizardFactory.WizardType type, String title, ArrayList<WizardStep> steps) {
		
		mSteps = steps;
		mType = type;
		titleString = title;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	   super.onActivityCreated(savedInstanceState);

	// The types are matched by their string names. For each type below, the root view takes focus
	// in touch mode so that it gets hardware key events, and Back leaves the wizard for a fixed
	// screen instead of popping the back stack.
	if(getWizardType().toString().equals(WizardFactory.WizardType.WIZARD_RESTORE_CERTIFICATE.toString())){
        getView().clearFocus();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        
        getView().setOnKeyListener(new View.OnKeyListener(){
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
              // Only the key-up event acts, so one Back press replaces the content once; the down
              // event is passed on.
              if( event.getAction() != KeyEvent.ACTION_UP){
                   return false;
              }
              switch( keyCode ) {
                 case KeyEvent.KEYCODE_BACK:
                	    
                	  	FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace( R.id.fragment_content, new CheckPaymentFragment());
						transaction.commit();
                        return true;
              }
              return false;
          }

      });
    }

	
	    // Backup and plain restore both go back to the settings screen.
	    if(getWizardType().toString().equals(WizardFactory.WizardType.WIZARD_BACKUP.toString())){
	        getView().clearFocus();
	        getView().setFocusableInTouchMode(true);
	        getView().requestFocus();
	        
	        getView().setOnKeyListener(new View.OnKeyListener(){
	          @Override
	          public boolean onKey(View v, int keyCode, KeyEvent event) {
	              if( event.getAction() != KeyEvent.ACTION_UP){
	                   return false;
	              }
	              switch( keyCode ) {
	                 case KeyEvent.KEYCODE_BACK:
	                	    
	                	  	FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.replace( R.id.fragment_content, new SettingsFragment());
							transaction.commit();
	                        return true;
	              }
	              return false;
	          }

	      });
	    }else if(getWizardType().toString().equals(WizardFactory.WizardType.WIZARD_RESTORE.toString())){
	        getView().clearFocus();
	        getView().setFocusableInTouchMode(true);
	        getView().requestFocus();
	        
	        getView().setOnKeyListener(new View.OnKeyListener(){
	          @Override
	          public boolean onKey(View v, int keyCode, KeyEvent event) {
	              if( event.getAction() != KeyEvent.ACTION_UP){
	                   return false;
	              }
	              switch( keyCode ) {
	                 case KeyEvent.KEYCODE_BACK:
	                	    
	                	  	FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.replace( R.id.fragment_content, new SettingsFragment());
							transaction.commit();
	                        return true;
	              }
	              return false;
	          }

	      });
	    	
	    }
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set this controller in all steps so that each step can command next, finish, etc
		for (WizardStep step : mSteps) {
			
			step.setWizardController(this);
		}
	}
	
	@Override
	public void onDestroy() {
		
		// The static steps outlive this fragment: they let go of it (and so of its views); a
		// recreated fragment sets itself again in onCreate.
		for (WizardStep step : mSteps) {
			
			step.setWizardController(null);
		}
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Every view reference below is taken from this inflation, so the listeners and button
		// fields always point at the current layout.
		View view = inflater.inflate(R.layout.shellsafe_wizard, container, false);
		
		logo = (ImageView)view.findViewById(R.id.statusBarLogoImageView);
		logo.setImageResource(R.drawable.shellsafe_hw_statusbar_logo);
		
		title = (TextView)view.findViewById(R.id.wizardTitleTextView);
		title.setText(titleString);
		
		stepContainer = (FrameLayout)view.findViewById(R.id.wizardStepContainerFrameLayout);
		
		backButton = (Button)view.findViewById(R.id.wizardBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				onBackAction();
			}
		});
		
		nextButton = (Button)view.findViewById(R.id.wizardNextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				onNextAction();
			}
		});
		
		cancelButton = (Button)view.findViewById(R.id.wizardCancelButton);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				onCancelAction();
			}
		});
		
		finishButton = (Button)view.findViewById(R.id.wizardFinishButton);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				onFinishAction();
			}
		});
		
		navigationButtonsContainer = view.findViewById(R.id.wizardNavigationButtonsContainer);
		
		// Keyboard show and hide events from this layout reach OnKeyboardShow and OnKeyboardHide
		// below.
		KeyboardEventListenerLayout keyboardEventListener = (KeyboardEventListenerLayout)view.findViewById(R.id.wizardKeyboardListenerLayout);
		keyboardEventListener.setKeyboardEventListener(this);
		 
		if (currentStepNumber < 0) {
			
			// Set first step
			currentStepNumber = 0;
		}
		
		// Because the saved values are cleared here, they only feed onResume when the fragment was
		// paused and resumed with its view kept.
		resetSavedInstance();
		
		return view;
	}
	
	private void resetSavedInstance() {
		
		// Reset savedInstance
		currentStepBundleSavedInstance = null;
		currentStepNumberSavedInstance = -1;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Check if savedInstance needs to be restored
		if (currentStepNumberSavedInstance != -1) {
			
			// Restores the page and arguments saved by onPause.
			loadStepView(currentStepNumberSavedInstance, currentStepBundleSavedInstance);

			resetSavedInstance();
		}
		else {
			
			// The saved bundle is null here, so the page resumes without arguments.
			loadStepView(currentStepNumber, currentStepBundleSavedInstance);
		}
	}
	
	@Override
	public void onPause() {

		// Save current step
		currentStepBundleSavedInstance = currentStep.getArguments();
		// The page's last arguments and number go to static fields that onResume reads back.
		currentStepNumberSavedInstance = currentStepNumber;
		
		// The page view is detached because a view can have only one parent, and addView in
		// onResume would otherwise fail on the same view object.
		if (currentStep != null && currentStep.getStepView() != null) {
			
			// Notify to pause
			currentStep.onPauseStep();
			
			// Remove from View
			stepContainer.removeView(currentStep.getStepView());
		}
		
		super.onPause();
	}
	
	private void onBackAction() {
		
		goToPrevoiusStep();
	}
	
	private void onNextAction() {
		
		// Next does not move the wizard by itself: the page's validateStep decides, and moving on
		// is left to the IWizardController methods the page holds. The base validateStep does
		// nothing.
		currentStep.validateStep();
	}
	
	private void onFinishAction() {
		
		boolean commitChanges = false;
		
		try {
			// The backup service reports the event as a name, which is turned into the enum here;
			// an unknown name throws and lands in the catch.
			BackupRestoreEvent currentEvent = BackupRestoreEvent.valueOf(ServiceProvider.getService().getBackupService().getCurrentEventType());
			
			if ((mType == WizardFactory.WizardType.WIZARD_RESTORE || mType == WizardFactory.WizardType.WIZARD_RESTORE_CERTIFICATE) &&
					currentEvent == BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT) {
				
				// A restore wizard finished restoring, so the changes need to be committed
				commitChanges = true;	
			}
		}
		catch (Exception e) {
			// Failure to read the event leaves commitChanges false
		}
		
		// Closing is handed to WizardFactory, which is told whether the finished restore should be
		// committed.
		WizardFactory.userConfirmCloseWizzard(commitChanges);
	}
	
	private void onCancelAction() {
		
	}
	
	private void loadStepView(int newStepNumber, Bundle stepArgumentToLoad) {
		
		// Detaching the old page first lets a page, including the same one, be added again without
		// having a second parent.
		if (currentStep != null && currentStep.getStepView() != null) {
			
			// Notify to pause
			currentStep.onPauseStep();
			
			// Remove from View
			stepContainer.removeView(currentStep.getStepView());
		}
		
		// Get step object
		currentStep = mSteps.get(currentStepNumber);
		
		// The page fills the container; its view is built on first use and reused after that.
		stepContainer.addView(currentStep.getStepView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Back and Next buttons
		if (mSteps == null || mSteps.size() <= 1) {
			
			// Control button logic
			backButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
			finishButton.setVisibility(View.VISIBLE);
		} else {
			
			if (newStepNumber == 0) {
				
				// Only the next button will be visible on the first step
				backButton.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				finishButton.setVisibility(View.INVISIBLE);
			}
			else if (newStepNumber == mSteps.size() - 1) {
				
				// Only the finish button will be visible on the last step
				backButton.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				finishButton.setVisibility(View.VISIBLE);
			}
			else {
				
				// Back and Next buttons will be visible on the middle step
				backButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				finishButton.setVisibility(View.INVISIBLE);
			}
		}
		
		// Notify to resume
		currentStep.onResumeStep(stepArgumentToLoad);
	}
	
	@Override
	public void goToNextStep(Bundle stepArgumentToLoad) {	
		
		if (mSteps == null || mSteps.size() == 0) {
			
			// No steps at all
			return;
		}
		
		// Example: on page 2 of three, 2 + 1 equals 3, so nothing changes.
		if ((currentStepNumber + 1) == mSteps.size()) {
			
			// Current step is the last
			return;
		}
		
		// Change step number
		currentStepNumber = currentStepNumber + 1;
		
		loadStepView(currentStepNumber, stepArgumentToLoad);
	}

	@Override
	public void skipNextStep(Bundle stepArgumentToLoad) {
		
		if (mSteps == null || mSteps.size() == 0) {
			
			// No steps at all
			return;
		}
		
		// Skips one page: from page 0 of five it loads page 2. On page 1 of three, 1 + 2 equals 3
		// and nothing changes.
		if ((currentStepNumber + 2) == mSteps.size()) {
			
			// The next step is the last one, so there is nothing to skip to
			return;
		}
		
		// Change step number
		currentStepNumber = currentStepNumber + 2;
		
		loadStepView(currentStepNumber, stepArgumentToLoad);
	}
	
	@Override
	public void goToPrevoiusStep() {
		
		if (mSteps == null || mSteps.size() == 0) {
			
			// No steps at all
			return;
		}
		
		if (currentStepNumber == 0) {
			
			// Current step is the first
			return;
		}
		
		// Change the step number
		currentStepNumber = currentStepNumber - 1;
		
		// Going back passes no arguments, so the earlier page resumes with null arguments.
		loadStepView(currentStepNumber, null);
	}

	@Override
	public WizardFactory.WizardType getWizardType() {
		
		return mType;
	}

	@Override
	public void setButtonVisibility(WizardControlButton buttonToChangeVisibility, boolean setVisible) {

		switch (buttonToChangeVisibility) {
		
			case WIZARD_CONTROL_BUTTON_BACK:
				
				// The button fields stay null until onCreateView runs, so a page calling this
				// earlier changes nothing.
				if (backButton != null) {
					
					int visibility = View.INVISIBLE;
					if (setVisible) {
						
						visibility = View.VISIBLE;
					}
					backButton.setVisibility(visibility);
				}
				break;
			case WIZARD_CONTROL_BUTTON_NEXT:
				
				if (nextButton != null) {
					
					int visibility = View.INVISIBLE;
					if (setVisible) {
						
						visibility = View.VISIBLE;
					}
					nextButton.setVisibility(visibility);
				}
				break;
			case WIZARD_CONTROL_BUTTON_FINISH:
				
				if (finishButton != null) {
					
					int visibility = View.INVISIBLE;
					if (setVisible) {
						
						visibility = View.VISIBLE;
					}
					finishButton.setVisibility(visibility);
				}
				break;
			default:
				
				break;
		}
	}

	@Override
	public void openFileBrowserWithListener(IFileBrowserListener listener) {
		
		// Set listener
		FileBrowserManager.getInstance().setFileBrowserListener(listener);
		
		// The listener is put in the shared manager before the switch so the file browser can find
		// it. The parent fragment has to be a FragmentNavigationController or the cast fails.
		FragmentNavigationController fragmentNavigationController = (FragmentNavigationController)getParentFragment();
		fragmentNavigationController.replaceContent(FileBrowser.class, null);
	}

	/**
	 * While the keyboard is up, the button row is removed from the layout with GONE, which frees
	 * its space; the current page is told afterwards.
	 */
	@Override
	public void OnKeyboardShow() {
		
		// Hide all 
		navigationButtonsContainer.setVisibility(View.GONE);
		
		if (currentStep != null) {
			
			currentStep.OnKeyboardShow();
		}
	}

	/**
	 * Brings the button row back and tells the current page.
	 */
	@Override
	public void OnKeyboardHide() {
		
		// Show all
		navigationButtonsContainer.setVisibility(View.VISIBLE);
		
		if (currentStep != null) {
			
			currentStep.OnKeyboardHide();
		}
	}
}
