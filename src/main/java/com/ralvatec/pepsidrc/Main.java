/*
 * Runs the start screen that puts a customer list behind a password and a permission check, then
 * loads customers on a background thread, from the server when online or from a cached file when
 * offline. AcquireData fills Intermediate.customers and then calls GenerateCustomers, which
 * rebuilds one colored row per customer on the UI thread, applies status overrides from a local
 * logs file and filters rows by the search box. Static flags link the steps: permissionsGranted
 * lets loading start, refreshActive and customersUpdateActive change how the next load behaves,
 * and errorActive and passwordActive record which overlay is showing. Each row's menu hands the
 * chosen customer to DataCenter and FormManager to fill, edit or submit a report.
 */
package com.ralvatec.pepsidrc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvatec.pepsidrc.Library.Animator;
import com.ralvatec.pepsidrc.Library.FileManager;
import com.ralvatec.pepsidrc.Library.LocationHandler;
import com.ralvatec.pepsidrc.Library.ResponseListener;
import com.ralvatec.pepsidrc.Library.Support;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends AppCompatActivity {
	/**
	 * These flags are shared by the UI thread, the timer threads and the loading thread.
	 * refreshActive marks a load started from the refresh button, customersUpdateActive makes the
	 * next server request ask for a new data set, and passwordActive stays true until the password
	 * overlay is hidden.
	 */
	private static boolean errorActive = false, permissionsGranted = false, passwordActive = true, refreshActive = false, customersUpdateActive = false;
	private static Activity activity;
	private static Button passwordButton, customersUpdateButton;
	private static ImageView refreshButton, logo;
	private static LinearLayout passwordView, customersList, errorView;
	private static RelativeLayout customersView;
	private static TextView topLeftMessage, topRightMessage, sendAllButton, errorTitle, errorMessage;
	private static Thread thread;
	private static Timer searchTimer;
	private static EditText passwordInput;
	public static EditText searchBox;
	public static RelativeLayout loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		try {
			// This is set before the Initialize calls because Support.Initialize receives it, and
			// GenerateCustomersText later uses it as the context for new views.
			activity = this;

			Support.Initialize(activity);
			Intermediate.Initialize();
			FormTypes.Initialize();
			new LocationHandler();

			logo = findViewById(R.id.logo);
			searchBox = findViewById(R.id.searchBox);
			loader = findViewById(R.id.loader);

			searchBox.addTextChangedListener(
				new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					// Debounces typing. Each edit cancels the pending timer and starts a new one,
					// so typing three digits quickly leads to a single rebuild 300 ms after the
					// last key.
					@Override
					public void afterTextChanged(Editable s) {
						if (searchTimer != null) {
							searchTimer.cancel();
						}

						searchTimer = new Timer();
						searchTimer.schedule(
							new TimerTask() {
								@Override
								public void run() {
									try {
										// This runs on the timer's own thread; GenerateCustomers
										// posts its work to the UI thread itself.
										GenerateCustomers();
									}
									catch (Exception e) {
										Support.Log("Search Updated Failed: ", e.toString());
									}
								}
							},
							300L
						);
					}
				}
			);

			topLeftMessage = findViewById(R.id.topLeftMessage);
			// Shows the device id until a successful load replaces it with the auditor name.
			topLeftMessage.setText("UDID: " + Intermediate.udid);
			topRightMessage = findViewById(R.id.topRightMessage);

			sendAllButton = findViewById(R.id.sendAllButton);
			sendAllButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							SendAll();
						}
						catch (Exception e) {
							Support.Log("Send-All Failed: ", e.toString());
						}
					}
				}
			);

			refreshButton = findViewById(R.id.refreshButton);
			refreshButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Connectivity is checked first, so an offline tap only shows an alert
							// and leaves the current list and the loader as they are.
							if (Support.CheckConnectivity()) {
								// Set before the load so that AcquireData fades the loader out,
								// skips HideLogo and reveals the header with no delay.
								refreshActive = true;
								Animator.FadeIn(loader, Animator.normalDuration);

								// Any previous error overlay is faded away so it does not cover
								// the reloaded list.
								if (errorActive) {
									Animator.FadeOut(errorView, Animator.normalDuration);
									errorActive = false;
								}

								// AcquireData starts 900 ms after the tap on a timer thread, and
								// it then starts its own loading thread.
								new Timer().schedule(
									new TimerTask() {
										@Override
										public void run() {
											AcquireData();
										}
									},
									900L
								);
							}
							else {
								Support.Alert("No Internet Connection\nPlease try again later");
							}
						}
						catch (Exception e) {
							Support.Log("Customers Refresh Failed: ", e.toString());
							Animator.FadeOut(loader, Animator.normalDuration);
							Support.Alert("Failed to Refresh Customer List\nPlease try again later");
						}
					}
				}
			);

			passwordView = findViewById(R.id.passwordView);
			passwordInput = findViewById(R.id.passwordInput);
			passwordButton = findViewById(R.id.passwordButton);
			passwordButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Taps are ignored once the overlay is hidden, because HidePassword
							// clears passwordActive.
							if (passwordActive) {
								// The input is trimmed, so text made only of spaces counts as
								// empty and gets the same error as a wrong entry.
								String password = passwordInput.getText().toString().trim();

								if (Support.IsEmptyText(password)) {
									PasswordError();
								}
								else if (password.equals("112233")) {
									HidePassword();
									AcquireData();
								}
								else {
									PasswordError();
								}
							}
						}
						catch(Exception e) {
							Support.Log("Password Processing Failed: ", e.toString());
						}
					}
				}
			);

			customersView = findViewById(R.id.customersView);
			customersList = findViewById(R.id.customersList);

			customersUpdateButton = findViewById(R.id.customersUpdateButton);
			customersUpdateButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Asks for confirmation first. Only the Continue listener does any
							// work; Cancel gets a plain ResponseListener.
							Support.Dialog(
								"Update",
								"You are about to submit all pending customers and Update the list\nDo you wish to proceed?",
								"Continue",
								"Cancel",
								new ResponseListener() {
									@Override
									public void Response() {
										try {
											// SendAll(true) suppresses the no-pending alert and
											// returns false only when sending throws, so an empty
											// pending list still leads on to the update load.
											if (SendAll(true)) {
												// Makes the next AcquireData request ask for the new
												// data set; AcquireData clears the flag right after
												// that request.
												customersUpdateActive = true;

												new Timer().schedule(
													new TimerTask() {
														@Override
														public void run() {
															// AcquireData only starts its thread and returns, so
															// this loader fade runs while the load is still in
															// progress.
															AcquireData();
															Animator.FadeOut(loader, Animator.normalDuration);
														}
													},
													900L
												);
											}
											else {
												Animator.FadeOut(loader, Animator.normalDuration);
											}
										}
										catch (Exception e) {
											Support.Log("Customer List Update Dialog Failed: ", e.toString());
											Support.Alert("Failed to Update List\nPlease try again later");
											Animator.FadeOut(loader, Animator.normalDuration);
										}
									}
								},
								new ResponseListener(),
								true
							);
						}
						catch (Exception e) {
							Support.Log("Customer List Update Dialog Failed: ", e.toString());
							Support.Alert("Failed to Update List\nPlease try again later");
							Animator.FadeOut(loader, Animator.normalDuration);
						}
					}
				}
			);

			errorView = findViewById(R.id.errorView);
			errorTitle = findViewById(R.id.errorTitle);
			errorMessage = findViewById(R.id.errorMessage);

			// checkSelfPermission returns PERMISSION_GRANTED when the permission is held. If
			// any of the six is missing, all six are requested. permissionsGranted stays false
			// until the result arrives, and AcquireData does nothing until then.
			if (
				ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED
			) {
				// 769 is the request code that onRequestPermissionsResult checks to recognise the
				// reply to this request.
				ActivityCompat.requestPermissions(
					this,
					new String[]{
						"android.permission.ACCESS_NETWORK_STATE",
						"android.permission.ACCESS_WIFI_STATE",
						"android.permission.READ_EXTERNAL_STORAGE",
						"android.permission.WRITE_EXTERNAL_STORAGE",
						"android.permission.ACCESS_COARSE_LOCATION",
						"android.permission.CAMERA"
					},
					769
				);
			}
			else {
				// All six are already held, so loading can begin as soon as the password is
				// accepted.
				permissionsGranted = true;
			}
		}
		catch (Exception e) {
			Support.Log("Failed to Generate Main: ", e.toString());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array is ignored, which leaves permissionsGranted false.
		if (requestCode == 769 && grantResults.length > 0) {
			Boolean found = false;
			int counter = 0;

			// The loop stops at the first denial. For results granted, granted, denied it ends at
			// index 2 with found set to true, and the error overlay is shown.
			while(counter < grantResults.length && !found) {
				if(grantResults[counter] != PackageManager.PERMISSION_GRANTED) {
					found = true;
				}
				else {
					counter ++;
				}
			}

			if (found) {
				PermissionError();
			}
			else {
				// Only the flag is set here; loading still has to be started from the password
				// button or from refresh.
				permissionsGranted = true;
			}
		}
	}

	private static void PermissionError() {
		ShowError("Insufficient Permissions", "You do not have the Required Permissions to us this App");
	}

	/**
	 * Returns at once. The network or file work runs on a new thread kept in the thread field so
	 * that onDestroy can interrupt it. Nothing happens while permissionsGranted is false.
	 */
	private static void AcquireData() {
		try {
			if (permissionsGranted) {
				thread = new Thread() {
					@Override
					public void run() {
						try {
							String data = null;
							Boolean proceed = false;

							// The list is cleared first, so every failure path below leaves an
							// empty list for the final GenerateCustomers call instead of the
							// previous data.
							Intermediate.customers = new JSONArray();
							
							if (Support.CheckConnectivity()) {
								// For udid X the request path is get/customers/X, or
								// get/customers/X/true after an update was confirmed. The flag is
								// cleared right after, so only one request carries the suffix.
								data = Support.ServerGet("get/customers/" + Intermediate.udid + ((customersUpdateActive) ? "/true" : ""));
								customersUpdateActive = false;

								if (!Support.IsEmptyText(data)) {
									JSONObject json = new JSONObject(data);

									// meta is optional. A response without it keeps the previous
									// Intermediate.meta and is only logged.
									try {
										Intermediate.meta = json.getJSONObject("meta");
									}
									catch (Exception e) {
										Support.Log("Meta is Null: ", e.toString());
									}

									// Only status 1 counts as success. The returned array is also
									// written to the customers cache file that the offline branch
									// reads.
									if (json.getInt("status") == 1) {
										Intermediate.customers = json.getJSONArray("data");
										FileManager.Write("customers", Intermediate.dataDirectory, Intermediate.customers.toString());
										proceed = true;
									}
									else {
										// Any other status shows the server's own message in the
										// error overlay.
										ShowError("Cannot Display Customers", json.getString("message"));
									}
								}
								else {
									ShowError("Failed to Reach Server", "Please try again later");
								}
							}
							else {
								// When offline, the last cached list is used. A file that fails to
								// parse is only logged, so proceed stays false and no error
								// overlay appears.
								data = FileManager.Read("customers", Intermediate.dataDirectory);
								
								if (!Support.IsEmptyText(data)) {
									try {
										Intermediate.customers = new JSONArray(data);
										proceed = true;
									}
									catch (Exception e) {
										Support.Log("Customer File Reading Failed: ", e.toString());
									}
								}
								else {
									ShowError("No Internet Connectivity", "Cannot Retrieve Information");
								}
							}

							// Only a load started by refresh hides the loader here; the update
							// path fades it out from its own timer.
							if (refreshActive) {
								Animator.FadeOut(loader, Animator.longDuration);
							}

							// These two views are shown on every outcome, errors included, so the
							// refresh button is there for a retry.
							Animator.FadeIn(refreshButton, Animator.normalDuration);
							Animator.FadeIn(customersView, Animator.normalDuration);

							if (proceed) {
								// The auditor record is built from the device id plus the
								// auditor_id of the first customer, which stands for the whole
								// list.
								Intermediate.auditor = new JSONObject();
								Intermediate.auditor.put("udid", Intermediate.udid);

								if (Intermediate.customers.length() > 0) {
									String auditorID = Intermediate.customers.getJSONObject(0).getString("auditor_id");
									Intermediate.auditorName = "Auditor " + auditorID;
									Intermediate.auditor.put("auditor", auditorID);

									Animator.FadeOut(Main.topLeftMessage, Animator.normalDuration);
									HideLogo();

									// The new header is revealed normalDuration later, after the
									// top-left fade-out and HideLogo have run; during a refresh it
									// is revealed at once.
									new Timer().schedule(
										new TimerTask() {
											@Override
											public void run() {
												// Timer tasks run off the UI thread, so the view
												// changes are posted through runOnUiThread.
												Support.activity.runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															try {
																Main.topLeftMessage.setText(Intermediate.auditorName);

																Animator.FadeIn(Main.topLeftMessage, Animator.normalDuration);
																Animator.FadeIn(Main.topRightMessage, Animator.normalDuration);
																Animator.FadeIn(Main.sendAllButton, Animator.normalDuration);
															}
															catch (Exception e) {
																Support.Log("Customers Reveal Failed: ", e.toString());
															}
														}
													}
												);
											}
										},
										(refreshActive) ? 0 : Animator.normalDuration
									);
								}
								else {
									// An empty customer list still produces an auditor record,
									// with an empty auditor field.
									Intermediate.auditor.put("auditor", "");
								}
							}

							// The flag is cleared only after its last reads above, because
							// HideLogo and the reveal delay depend on it.
							if (refreshActive) {
								refreshActive = false;
							}

							// Runs on every path, so a failed load still redraws the list, which
							// is empty if Intermediate.customers was just reset.
							GenerateCustomers();
						}
						catch (Exception e) {
							Support.Log("Data Acquisition Thread Failed: ", e.toString());
							ShowError("Customer List Data Acquisition Failed", "Please try again later");
						}
					}
				};

				thread.start();
			}
		}
		catch (Exception e) {
			Support.Log("Data Acquisition Failed: ", e.toString());
		}
	}

	/**
	 * Can be called from any thread because all its work is posted to the UI thread. Each call
	 * discards every row and recreates them from Intermediate.customers and the logs file.
	 */
	public static void GenerateCustomers() {
		Support.activity.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					try {
						customersList.removeAllViews();

						// The logs file holds a JSON array of records with id and status. A
						// missing or unreadable file leaves the array empty, so the server
						// statuses are shown unchanged.
						String localLogs = FileManager.Read("logs", Intermediate.dataDirectory);
						JSONArray logs = new JSONArray();

						if (!Support.IsEmptyText(localLogs)) {
							try {
								logs = new JSONArray(localLogs);
							}
							catch (Exception e) {
								Support.Log("Failed to Extract Logs: ", e.toString());
							}
						}

						// limit is the index of the last log entry, so the override search starts
						// from the newest record. With no logs it is -1 and the search is skipped.
						int length = Intermediate.customers.length(), activeCustomers = 0, pendingCustomers = 0, limit = (logs.length() - 1);
						String searchKey = searchBox.getText().toString();

						for (int i = 0; i < length; i ++) {
							JSONObject customer = Intermediate.customers.getJSONObject(i);
							LinearLayout container = new LinearLayout(activity);
							LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Intermediate.customersRowHeight);

							parameters.bottomMargin = Intermediate.customersSpacing;
							container.setLayoutParams(parameters);
							container.setOrientation(LinearLayout.HORIZONTAL);

							String customerNumber = customer.getString("customerNumber");
							int status = customer.getInt("status"), counter = limit;
							boolean found = false;

							// The most recent local log entry for this customer overrides its status
							while(counter >= 0 && !found) {
								JSONObject logObject = logs.getJSONObject(counter);

								if (logObject.getString("id").equals(customerNumber)) {
									status = logObject.getInt("status");
									// The override is written back into the customer object held
									// in Intermediate.customers, so the row menu and SendAll both
									// see the logged status.
									customer.put("status", status);
									found = true;
								}
								else {
									counter --;
								}
							}

							// 0 stays white, 1 is complete and counted as active, and 2 is
							// pending. Any other value keeps the default background and is not
							// counted.
							switch(status) {
								case 0:
									container.setBackgroundColor(Intermediate.whiteColor);
									break;
								case 1:
									container.setBackgroundColor(Intermediate.completeColor);
									activeCustomers ++;
									break;
								case 2:
									container.setBackgroundColor(Intermediate.pendingColor);
									pendingCustomers ++;
									break;
							}

							container.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										try {
											// Stored in Intermediate so ShowLocation can read the
											// selected customer.
											Intermediate.customer = customer;

											final Dialog dialog = new Dialog(Support.activity);
											dialog.setContentView(R.layout.customer_menu);
											dialog.setTitle("Customer");
											((TextView) dialog.findViewById(R.id.title)).setText(customer.getString("customerName"));

											final TextView button1 = dialog.findViewById(R.id.button1);
											final TextView button2 = dialog.findViewById(R.id.button2);
											final TextView button3 = dialog.findViewById(R.id.button3);
											final TextView button4 = dialog.findViewById(R.id.button4);

											// Read from the object at click time, so it already
											// carries any log override.
											int status = customer.getInt("status");

											// A customer with status 0 gets only Form and
											// Location; buttons 3 and 4 are hidden.
											if (status == 0) {
												button1.setText("Form");
												button1.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															try {
																// Prepare(null) starts a blank report before
																// FormManager opens the form.
																DataCenter.Prepare(null);
																FormManager.Initialize();
																dialog.dismiss();
															}
															catch (Exception e) {
																Support.Log("Form Initialization Failed: ", e.toString());
															}
														}
													}
												);

												button2.setText("Location");
												button2.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															ShowLocation(dialog);
														}
													}
												);

												button3.setVisibility(View.GONE);
												button4.setVisibility(View.GONE);
											}
											else {
												button1.setText("Edit");
												button1.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															try {
																// The saved report is looked up under the name
																// DataCenter derives from the customer. An empty or
																// missing file shows an alert instead of opening the
																// form.
																String data = FileManager.Read(DataCenter.GenerateReportName(customer), Intermediate.reportsDirectory);

																if (!Support.IsEmptyText(data)) {
																	DataCenter.Prepare(new JSONObject(data));
																	FormManager.Initialize();
																	dialog.dismiss();
																}
																else {
																	Support.Alert("Local Stored Data appears to be corrupted\nPlease try again later or deploy a backup");
																}
															}
															catch (Exception e) {
																Support.Log("Form Edit Failed: ", e.toString());
																Support.Alert("Failed to activate edit file\nPlease try again later or deploy a backup");
															}
															dialog.dismiss();
														}
													}
												);

												button2.setText("Reset");
												button2.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															// Reset begins from Prepare(null), the same blank
															// start as Form, instead of loading the saved
															// report.
															DataCenter.Prepare(null);
															FormManager.Initialize();
															dialog.dismiss();
														}
													}
												);

												button3.setVisibility(View.VISIBLE);

												// Status 2 is labelled Submit; any other non-zero
												// status is labelled Re-Submit.
												if (status == 2) {
													button3.setText("Submit");
												}
												else {
													button3.setText("Re-Submit");
												}

												button3.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															try {
																Animator.FadeIn(loader, Animator.normalDuration);
																// The counter and total describe a batch of exactly
																// one report, while SendAll counts every pending
																// customer first.
																DataCenter.localReportsCounter = 0;
																DataCenter.localReportsTotal = 1;
																DataCenter.SendLocalReport(customer);

																dialog.dismiss();
															}
															catch (Exception e) {
																Support.Log("Form Local Submission Failed: ", e.toString());
															}
														}
													}
												);

												button4.setVisibility(View.VISIBLE);
												button4.setText("Location");
												button4.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															ShowLocation(dialog);
														}
													}
												);
											}

											dialog.show();
										}
										catch (Exception e) {
											Support.Log("Customer Menu Display Failed: ", e.toString());
										}
									}
								}
							);

							GenerateCustomersText(container, customer.getString("customerName"), true);
							GenerateCustomersText(container, customerNumber, true);
							GenerateCustomersText(container, customer.getString("city"), false);
							GenerateCustomersText(container, customer.getString("day"), false);
							GenerateCustomersText(container, customer.getString("seq"), false);

							// Rows are built for every customer so the counts stay complete, but
							// only rows whose number contains the search text are added; an empty
							// search shows all of them. The header total counts all customers, not
							// just the rows shown.
							if (Support.IsEmptyText(searchKey) || customerNumber.contains(searchKey)) {
								customersList.addView(container);
							}
						}

						boolean showUpdate = false;

						// The update button appears only when the server flagged a new data set
						// and no customer is pending.
						if (Intermediate.meta != null && Intermediate.meta.getBoolean("newDataSetAvailable")) {
							showUpdate = true;
						}

						if (showUpdate) {
							if (pendingCustomers == 0) {
								customersUpdateButton.setVisibility(View.VISIBLE);
							}
							else {
								customersUpdateButton.setVisibility(View.GONE);
							}
						}
						else {
							customersUpdateButton.setVisibility(View.GONE);
						}

						// For 12 customers with 3 complete, the header reads (3/12) Customers.
						topRightMessage.setText("(" + Integer.toString(activeCustomers) + "/" + Integer.toString(length) + ") Customers");
					}
					catch (Exception e) {
						Support.Log("Customer Generation Failed: ", e.toString());
					}
				}
			}
		);
	}

	/**
	 * Columns have zero width and are sized by weight. Name and number at 1.5 plus city, day and
	 * seq at 1.0 add up to 6, so the name column gets 1.5/6, a quarter of the row.
	 */
	private static void GenerateCustomersText(LinearLayout container, String text, Boolean large) {
		TextView view = new TextView(activity);
		LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);

		if (large) {
			parameters.weight = 1.5F;
		}
		else {
			parameters.weight = 1.0F;
		}

		view.setLayoutParams(parameters);
		view.setText(text);
		view.setTextColor(Intermediate.darkColor);
		view.setTextSize(Intermediate.customersFontSize);
		view.setPadding(Intermediate.customersSidePadding, 0, Intermediate.customersSidePadding, 0);
		view.setGravity(Gravity.CENTER_VERTICAL);
		container.addView(view);
	}

	/**
	 * Builds a geo URI with the coordinates repeated as a query and the name in parentheses.
	 * Latitude 10.5, longitude -66.9 and name Shop give geo:10.5,-66.9?q=10.5,-66.9 (Shop). The
	 * menu is closed only after the map activity starts, so a failure leaves it open.
	 */
	private static void ShowLocation(Dialog dialog) {
		try {
			String
				latitude = Intermediate.customer.getString("latitude"),
				longitude = Intermediate.customer.getString("longitude");

			Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + " (" + Intermediate.customer.getString("customerName") + ")")
			);

			Support.activity.startActivity(intent);
			dialog.dismiss();
		}
		catch (Exception e) {
			Support.Log("Failed to Display Location: ", e.toString());
		}
	}

	/**
	 * Does nothing during a refresh; otherwise it fades the logo out and also hides the password
	 * overlay.
	 */
	private static void HideLogo() {
		if (!refreshActive) {
			Animator.FadeOut(logo, Animator.normalDuration, true, null);
			HidePassword();
		}
	}

	private static void HidePassword() {
		// The guard makes the fade run only once, and clearing passwordActive makes later password
		// taps do nothing.
		if (passwordActive) {
			Animator.FadeOut(passwordView, Animator.normalDuration, true, null);
			passwordActive = false;
		}
	}

	/**
	 * Empties the field and shows the error through the hint and the input color; the overlay
	 * stays up for another try.
	 */
	private static void PasswordError() {
		passwordInput.setText("");
		passwordInput.setHint("INVALID PASSWORD");

		Support.ChangeInputColor(passwordInput, Intermediate.errorColor);
	}

	/**
	 * Can be called from the loading thread. HideLogo runs first on the caller's thread, the text
	 * is set on the UI thread, and the overlay fades in normalDuration later, after the logo fade
	 * has had time to run.
	 */
	private static void ShowError(final String title, final String message) {
		HideLogo();

		try {
			Support.activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						try {
							errorTitle.setText(title);
							errorMessage.setText(message);

							new Timer().schedule(
								new TimerTask() {
									@Override
									public void run() {
										try {
											Animator.FadeIn(errorView, Animator.normalDuration);
										}
										catch (Exception e) {
											Support.Log("Permission Error Fade-In Failed: ", e.toString());
										}
									}
								},
								Animator.normalDuration
							);

							// Tells the refresh button that an overlay has to be faded out before
							// reloading.
							errorActive = true;
						}
						catch (Exception e) {
							Support.Log("Permission Error Reveal Failed: ", e.toString());
						}
					}
				}
			);
		}
		catch (Exception e) {
			Support.Log("Permission Error Failed: ", e.toString());
		}
	}

	/**
	 * The manual Send-All, which reports No Pending Customers when there is nothing to send.
	 */
	private static boolean SendAll() {
		return SendAll(false);
	}

	/**
	 * automatic is true on the update path; it suppresses the empty-list alert and leaves the
	 * loader to the caller. Returns false only when an exception is thrown.
	 */
	private static boolean SendAll(boolean automatic) {
		boolean found, result = true;

		try {
			// Clearing the search also fires the text watcher, so the list is rebuilt 300 ms
			// later.
			searchBox.setText("");
			Animator.FadeIn(loader, Animator.normalDuration);
			found = false;

			int length = Intermediate.customers.length();

			DataCenter.localReportsCounter = 0;
			// The total is counted in a first pass so that it is complete before the second pass
			// makes its first SendLocalReport call.
			DataCenter.localReportsTotal = 0;

			for (int i = 0; i < length; i++) {
				if (Intermediate.customers.getJSONObject(i).getInt("status") == 2) {
					DataCenter.localReportsTotal ++;
				}
			}

			for (int i = 0; i < length; i++) {
				JSONObject incompleteCustomer = Intermediate.customers.getJSONObject(i);

				if (incompleteCustomer.getInt("status") == 2) {
					DataCenter.SendLocalReport(incompleteCustomer);
					found = true;
				}
			}

			if (!automatic && !found) {
				Support.Alert("No Pending Customers");
				Animator.FadeOut(loader, Animator.normalDuration);
			}
		}
		catch (Exception e) {
			Support.Log("Send-All Failed: ", e.toString());
			Animator.FadeOut(loader, Animator.normalDuration);
			Support.Alert("Failed to Send-All Reports\nPlease try again later");
			result = false;
		}

		return result;
	}

	@Override
	protected void onResume() {
		try {
			// Intermediate.Launch receives the stored activity on every resume, before the
			// returning check.
			Intermediate.Launch(activity);

			// When Intermediate.returning is set, the list is rebuilt so log overrides made
			// elsewhere show up, both return flags are cleared, and the reverse slide animations
			// are used.
			if (Intermediate.returning) {
				GenerateCustomers();
				Intermediate.returning = false;
				Intermediate.returnToMain = false;
				Support.SetPendingAnimations(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
			}
		}
		catch(Exception e) {
			Support.Log("Main Resume Failed: ", e.toString());
		}

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back goes through Support.DoubleExit instead of the default finish.
		Support.DoubleExit();
	}

	@Override
	protected void onDestroy() {
		try {
			// interrupt stops the loading thread only if it is blocked in an interruptible call or
			// checks its interrupt flag; otherwise the thread keeps running.
			if (thread != null) {
				thread.interrupt();
			}
		}
		catch (Exception e) {
			Support.Log("Failed to Kill Thread: ", e.toString());
		}

		super.onDestroy();
	}
}
