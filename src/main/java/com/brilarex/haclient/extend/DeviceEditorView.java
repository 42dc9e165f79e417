/*
 * Shows a popup form for creating or editing one device, with a menu of tabs on the left and the
 * editor for the chosen tab on the right. The form starts with a two-item menu built from dataObj.
 * Once the basic editor reports a driver, that object becomes selectedDriverObj, and confirming
 * Advanced rebuilds the menu with one tab per control field. Every tab switch goes through
 * genLayout, which first copies the open editors back into selectedDriverObj, so that JSON object
 * is the one shared working state. Submit posts the assembled device to the server, downloads hzip
 * packages for controls of type hzip, and reports through Listener; updateInterface routes
 * incoming messages to the open editors.
 */
package com.brilarex.haclient.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.CompressHandler;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.FileHandler;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceEditorView extends PopupView {
	public JSONArray catArr;
	private Context viewContext;
	private ScreenHome.PageListener pageListener;
	/**
	 * Record the popup was opened with. Its "id" marks an already saved device, and its
	 * "view_title", "view_submit_btn" and "view_delete_btn" keys decide the title and which
	 * buttons appear.
	 */
	private JSONObject dataObj;
	/**
	 * Working copy being edited. It is null until the basic editor reports a driver, and every
	 * non-basic tab, the submit, the add and delete of codes and the learn request read or change
	 * it.
	 */
	private JSONObject selectedDriverObj;
	/**
	 * First menu. Its Advanced entry only swaps in the full menu after the user confirms a
	 * warning.
	 */
	private String[] menuItemBasicTxt = new String[]{"Basic", "Advanced"};
	/**
	 * Label tags are positions in this array. In genLayout the label text, not the position, picks
	 * the editor, except position 0, which always opens the basic editor.
	 */
	private String[] menuItemTxt = new String[]{"Basic", "Code", "Widget", "Parameter", "Feedback", "Delay"};
	/**
	 * Used instead of menuItemTxt when the driver protocol is "global_cache". genMenu and
	 * genLayout must choose the same array so that a tag maps to the same label in both.
	 */
	private String[] menuItemGlobalCacheTxt = new String[]{"Basic", "Code", "Widget", "Parameter", "Feedback", "Delay"};
	/**
	 * Labels of the menu currently shown, rebuilt by genMenu; entry i is the label tagged i.
	 */
	private ExLabel[] menuItemArr;
	private Listener listener;
	
	/**
	 * Filled in by the first layout pass. rightW is the outer width minus the menu width; it is
	 * given to the basic editor and pinned on the right pane.
	 */
	private int menuW = 0;
	private int rightW = 0;
	
	/**
	 * Kept after it leaves the right pane, so updateDataToDriverObj still copies its fields on
	 * every later switch.
	 */
	private DeviceEditorBasicLayout basicLayout;
	/**
	 * The name/value editors are non-null only while their tab is built; genLayout clears all five
	 * on each switch.
	 */
	private DeviceEditorNameValueLayout codeLayout;
	private DeviceEditorNameValueLayout widgetLayout;
	private DeviceEditorNameValueLayout parameterLayout;
	private DeviceEditorNameValueLayout feedbackLayout;
	private DeviceEditorNameValueLayout delayLayout;
	
	/**
	 * Click types passed to Listener.onClick. Submit carries the saved device record; close and
	 * delete carry null.
	 */
	public static int CLICK_CLOSE = 1;
	public static int CLICK_SUBMIT = 2;
	public static int CLICK_DELETE = 3;
	public static int CLICK_ADVANCE = 4;
	
	/**
	 * Open "Learning..." dialog, so a second learn request or the reply in updateInterface can
	 * dismiss it.
	 */
	private AlertDialog learn_dialog = null;

	public DeviceEditorView(Context context, ScreenHome.PageListener pl, JSONObject dData, Listener l) {
		// The popup is 90% of the screen width. The menu sits in the outer table's column 0 and
		// the right pane in the stretchable column 1.
		super(context, ResolutionHandler.getWByPercentage(0.9f));
		viewContext = context;
		pageListener = pl;
		dataObj = dData;
		listener = l;
		getOuterContent().setColumnStretchable(0, false);
		getOuterContent().setColumnStretchable(1, true);
		try {
			// Builds only the two-item menu; the right pane stays empty until the layout listener
			// below runs.
			genMenu(0);
			// Android 6 and later measure a MATCH_PARENT table cell with the height as its width hint,
			// which stretched the menu as wide as the form: the menu column keeps its own width.
			getContent().measure(0, 0);
			getContent().getLayoutParams().width = getContent().getMeasuredWidth();
			// Tapping the shadow around the popup closes it the same way the title cross does.
			setListener(new PopupView.Listener() {
				@Override
				public void onClick_shadow() {
					listener.onClick(CLICK_CLOSE, null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		// Wait until layout measurements are populated for the first time.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so that later layout passes do not build the basic editor again
				// and discard its input.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// With an outer width of 900 px and a menu of 200 px, rightW becomes 700 px.
				menuW = getContent().getWidth();
				rightW = getOuterContent().getWidth() - menuW;
				genLayout(0);
			}
		});
	}
	
	/**
	 * Handles the two-item menu. Basic opens the basic editor; Advanced asks for confirmation and
	 * then replaces the menu with the full one.
	 */
	private OnClickListener onClickBasicMenuItem = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Disabled labels ignore taps. Advanced is enabled for a saved device or once a
				// driver has been selected.
				if(((ExLabel)v).isEnable()) {
					int index = (Integer)v.getTag();
					if(index == 0) {
						genLayout(index);
					} else if(index == 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(viewContext);
						builder.setMessage("Please do not modify advanced setting unless you are 100% sure what you are doing");
						builder.setTitle("Warning");
						builder.setPositiveButton("I\'m sure", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// genMenu(1) ends by opening position 1, the Code tab.
								genMenu(1);
							}
						});
						builder.setNegativeButton("Cancal", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Handles the full menu; the tag is the position in whichever label array genMenu used.
	 */
	private OnClickListener onClickMenuItem = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if(((ExLabel)v).isEnable()) {
					int index = (Integer)v.getTag();
					genLayout(index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Callbacks from the Code editor for deleting a code and for starting a learn request.
	 */
	private DeviceEditorNameValueLayout.Listener listener_nameValue = new DeviceEditorNameValueLayout.Listener() {
		@Override
		public void onConfig(final int index) {
			// index is a position in the "control" array, not a control id.
			new AlertDialog.Builder(viewContext)
		    .setTitle("Delete code")
		    .setMessage("Are you sure?")
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	try {
						JSONArray arr = selectedDriverObj.getJSONArray("control");
						// Rebuilds the array without that position. For example, deleting index 2
						// of positions 0 to 3 keeps 0, 1 and 3, which are the same JSONObject
						// instances.
						JSONArray newArr = new JSONArray();
						for(int i = 0 ; i < arr.length(); i++) {
							if(i != index) {
								newArr.put(arr.getJSONObject(i));
							}
						}
						selectedDriverObj.put("control", newArr);
						// genLayout first copies the current code values back by id, so the
						// remaining controls keep their edits, and then rebuilds the Code tab.
						genLayout(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		    })
		    .setNegativeButton(android.R.string.no, null)
		    .show();
			
	    }
		
		@Override
		public void onLearn() {
			if(pageListener!=null) {
				try {
					// Asks for a learned code for this driver id. The answer arrives later through
					// updateInterface as an "IFSensorMon|IL|<id>|<payload>" message.
					pageListener.onSendCmd("IF", new String[]{"SensorMon", "IL", selectedDriverObj.getString("id")});

					if(learn_dialog!=null)
						learn_dialog.dismiss();
					learn_dialog = new AlertDialog.Builder(viewContext)
						.setTitle("Learning...")
						.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
							}  
						}).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}
	};
	
	/**
	 * Adds a new empty control after asking for its name, up to 200 controls.
	 */
	private OnClickListener onClick_addCode = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Counts from the selected driver, or from dataObj when no driver has been chosen yet.
			// If both lack "control", the count stays 0.
			int controlSize = 0;
			try {
				if(selectedDriverObj != null && selectedDriverObj.has("control")) {
					controlSize = selectedDriverObj.getJSONArray("control").length();
				} else if(dataObj != null && dataObj.has("control")) {
					controlSize = dataObj.getJSONArray("control").length();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(controlSize >= 200) {
				AlertDialog.Builder builder = new AlertDialog.Builder(viewContext);
				builder.setMessage("Max. number of code is 200");
				builder.setTitle("Sorry");
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(viewContext);
				builder.setTitle("Input code name");
				LinearLayout ll = new LinearLayout(viewContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(),
						ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
				LinearLayout.LayoutParams p_input = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				final EditText input = new EditText(viewContext);
				ll.addView(input, p_input);
				builder.setView(ll);
				builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With an empty name only a toast appears. The dialog still closes,
						// because AlertDialog buttons dismiss it after their handler.
						if(input.getText().toString().contentEquals("")) {
							Toast.makeText(viewContext, "Please input a name", Toast.LENGTH_LONG).show();
						} else {
							try {
								JSONArray arr = selectedDriverObj.getJSONArray("control");
								// The new id is one above the highest existing id. Ids 3, 7 and 5
								// give 8, and an empty array gives 1.
								int id = 0;
								for(int i = 0 ; i < arr.length() ; i++) {
									int objId = arr.getJSONObject(i).getInt("id");
									if(objId>id) {
										id = objId;
									}
								}
								id++;
								JSONObject obj = new JSONObject();
								obj.put("id", id);
								// The name is stored HTML-escaped, so "A&B" is saved as "A&amp;B".
								obj.put("name", TextUtils.htmlEncode(input.getText().toString()));
								obj.put("type", "");
								obj.put("code", "");
								obj.put("parameter", "");
								obj.put("feedback", "");
								obj.put("delay", 0);
								obj.put("hzip", "");
								// Appends to the same array that selectedDriverObj holds, so no
								// put back is needed.
								arr.put(obj);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Runs even if the add threw. Without a driver this just clears the
							// right pane.
							genLayout(1);
							dialog.dismiss();
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				builder.show();
			}
		}
	};
	
	/**
	 * Validates the form, asks for confirmation, then posts the device and starts the hzip
	 * downloads.
	 */
	private OnClickListener onClick_submit = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if(selectedDriverObj == null) {
					Toast.makeText(viewContext, "No device selected", Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				// Flushes the open editors first, so the name check and the post see the latest
				// input.
				updateDataToDriverObj();
				if(selectedDriverObj.has("name") && !selectedDriverObj.getString("name").contentEquals("")) {
					new AlertDialog.Builder(viewContext)
					.setTitle(dataObj.getString("view_submit_btn"))
					.setMessage("Are you sure?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							pageListener.onLoading("Loading...");
							final JSONObject dObj;
							JSONObject obj = null;
							double X = 0;
							double Y = 0;
							DatabaseManager dMgr = new DatabaseManager(viewContext);
							try {
								if(dataObj.has("x")) {
									X = dataObj.getDouble("x");
								} else {
									X = 0;
								}
								if(dataObj.has("y")) {
									Y = dataObj.getDouble("y");
								} else {
									Y = 0;
								}
								if(!dataObj.has("id")) { //find next valid xy
									// The casts truncate, so a stored x of 12.7 is requested as
									// 12.
									Point pt = dMgr.validateDeviceLocation(new Point((int)X, (int)Y));
									X = pt.x;
									Y = pt.y;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Closed whether or not the lookup threw.
							dMgr.close();
							
							try {
								// These three keys are stripped from every control before the
								// payload is built, so they are neither sent nor kept in
								// selectedDriverObj.
								for(int i = 0 ; i < selectedDriverObj.getJSONArray("control").length() ; i++) {
									selectedDriverObj.getJSONArray("control").getJSONObject(i).remove("code_hex");
									selectedDriverObj.getJSONArray("control").getJSONObject(i).remove("param_pairs");
									selectedDriverObj.getJSONArray("control").getJSONObject(i).remove("feedback_hex");
								}
								obj = new JSONObject();
								// A new device is sent with device_id 0.
								obj.put("device_id", (dataObj.has("id")?dataObj.getInt("id"):0));
								// Each getString throws if the driver lacks that key. The post and
								// the download are then both skipped, and the error is only
								// printed.
								obj.put("address", selectedDriverObj.getString("address"));
								obj.put("sub_address", selectedDriverObj.getString("sub_address"));
								obj.put("name", selectedDriverObj.getString("name"));
								obj.put("x", X);
								obj.put("y", Y);
								obj.put("driver_id", selectedDriverObj.getString("driver_id"));	
								obj.put("protocol", selectedDriverObj.getString("protocol"));	
								obj.put("format", selectedDriverObj.getString("format"));	
								obj.put("cat_code", selectedDriverObj.getString("cat_code"));	
								obj.put("model", selectedDriverObj.getString("model"));	
								obj.put("brand", selectedDriverObj.getString("brand"));	
								obj.put("category", selectedDriverObj.getString("category"));	
								obj.put("layout_code", selectedDriverObj.getString("layout_code"));	
								obj.put("interface", selectedDriverObj.getString("interface"));	
								obj.put("version", selectedDriverObj.getString("version"));	
								obj.put("control", selectedDriverObj.getJSONArray("control"));	
								dObj = obj;
								if(obj!=null && obj.length()>0) {
									HttpPostAsyncTask httpPost = new HttpPostAsyncTask(viewContext, HttpPostAsyncTask.UPDATE_DEVICE, obj, new HttpPostAsyncTask.Listener() {
										@Override
										public void onSuccess(JSONObject obj) {
											pageListener.onLoaded();
											DatabaseManager dMgr = new DatabaseManager(viewContext);
											try {
												listener.onClick(CLICK_SUBMIT, dMgr.getDeviceById(obj.getInt("device_id")));
											} catch (Exception e) {
												e.printStackTrace();
											}
											dMgr.close();
										}
										@Override
										public void onError(JSONObject obj) {
											pageListener.onLoaded();
											DatabaseManager dMgr = new DatabaseManager(viewContext);
											try {
												dMgr.deleteDevice(dObj.getInt("device_id"));
											} catch (Exception e) {
												e.printStackTrace();
											}
											dMgr.close();
											
											Toast.makeText(viewContext, "Fail to update device", Toast.LENGTH_LONG).show();
										}
									});
									httpPost.execute();
								}

								// Started right after the post without waiting for it. Its
								// onFinish reports submit only when the payload is empty;
								// otherwise the post callbacks report.
								DriverDownloader dd = new DriverDownloader(new DriverDownloadListener() {
									@Override
									public void onFinish() {
										if(dObj==null || dObj.length()==0) {
											pageListener.onLoaded();
											listener.onClick(CLICK_SUBMIT, dObj);
										}
									}
								}, selectedDriverObj);
								dd.execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
				} else {
					Toast.makeText(viewContext, "Please input device name", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Rebuilds the left column: title with a close cross, the menu chosen by index, then the
	 * submit and delete buttons if dataObj asks for them. It also installs the tap-to-close touch
	 * handler.
	 */
	private void genMenu(int index) {
		getContent().removeAllViews();
		try {
			ExTitle el = new ExTitle(viewContext, (dataObj.has("view_title")?dataObj.getString("view_title"):""), ExIconButton.BTN_CROSS, new OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onClick(CLICK_CLOSE, null);
				}
			}, 0, null);
			addItem(el);
			
			if(index==0) {
				menuItemArr = new ExLabel[menuItemBasicTxt.length];
				for(int i = 0 ; i < menuItemBasicTxt.length ; i++) {
					ExLabel mi = new ExLabel(viewContext, menuItemBasicTxt[i]);
					mi.setOnClickListener(onClickBasicMenuItem);
					mi.setColor(0xff454545, 0xddcccccc);
					mi.setTag(i);
					// Advanced is enabled only for a device that already has an id.
					mi.setEnable((i==0||(i>0&&dataObj.has("id")))?true:false);
					addItem(mi);
					menuItemArr[i] = mi;
					View v_space = new View(viewContext);
					v_space.setBackgroundColor(0xff999999);
					addItem(v_space);
					((LinearLayout.LayoutParams)v_space.getLayoutParams()).height = 1;
				}
			} else if(index == 1) {
				String[] menuTxtArr;
				// This reads "protocol" from selectedDriverObj; without a driver it throws and the
				// rest of the menu is skipped.
				if(selectedDriverObj.getString("protocol").contentEquals("global_cache")) {
					menuTxtArr = menuItemGlobalCacheTxt;
				} else {
					menuTxtArr = menuItemTxt;
				}
				menuItemArr = new ExLabel[menuTxtArr.length];
				for(int i = 0 ; i < menuTxtArr.length ; i++) {
					ExLabel mi = new ExLabel(viewContext, menuTxtArr[i]);
					mi.setOnClickListener(onClickMenuItem);
					mi.setColor(0xff454545, 0xddcccccc);
					mi.setTag(i);
					// Every tab except Basic is enabled only while a driver is selected.
					mi.setEnable((i==0||(i>0&&selectedDriverObj!=null))?true:false);
					addItem(mi);
					menuItemArr[i] = mi;
					View v_space = new View(viewContext);
					v_space.setBackgroundColor(0xff999999);
					addItem(v_space);
					((LinearLayout.LayoutParams)v_space.getLayoutParams()).height = 1;
				}
				// Opens the Code tab, which is position 1 in both full label arrays.
				genLayout(1);
			}
			
			// The same label is reused as the title of the submit confirmation dialog.
			if(dataObj.has("view_submit_btn")) {
				ExLabel btn = new ExLabel(viewContext, dataObj.getString("view_submit_btn"));
				btn.setOnClickListener(onClick_submit);
				btn.setGravity(Gravity.CENTER);
				btn.setColor(0xffffffff, Theme.btnBlueColor);
				addItem(btn);
			}
			
			if(dataObj.has("view_delete_btn")) {
				ExLabel btn = new ExLabel(viewContext, dataObj.getString("view_delete_btn"));
				btn.setColor(0xffffffff, Theme.btnRedColor);
				
				btn.setGravity(Gravity.CENTER);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(viewContext)
					    .setTitle("Delete device")
					    .setMessage("Are you sure?")
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	pageListener.onLoading("Loading...");
					        	try {
					        		JSONObject postObj = new JSONObject();
					        		// getInt throws for a device with no id. The catch then hides
					        		// the loading state and shows the failure toast.
					        		postObj.put("device_id", dataObj.getInt("id"));
								
									HttpPostAsyncTask httpPost = new HttpPostAsyncTask(viewContext, HttpPostAsyncTask.DELETE_DEVICE, postObj, new HttpPostAsyncTask.Listener() {
										@Override
										public void onSuccess(JSONObject obj) {
											pageListener.onLoaded();
											listener.onClick(CLICK_DELETE, null);
										}
										@Override
										public void onError(JSONObject obj) {
											pageListener.onLoaded();
											Toast.makeText(viewContext, "Fail to delete device", Toast.LENGTH_LONG).show();
										}
									});
									
									httpPost.execute();
								} catch (Exception e) {
									e.printStackTrace();
									pageListener.onLoaded();
									Toast.makeText(viewContext, "Fail to delete device", Toast.LENGTH_LONG).show();
								}
					        }
					    })
					    .setNegativeButton(android.R.string.no, null)
					    .show();
					}
				});
				addItem(btn);
			}

			
			// Being long-clickable lets the outer view consume ACTION_DOWN, which Android requires
			// before it delivers the matching ACTION_UP here.
			getOuterContent().setLongClickable(true);
			getOuterContent().setOnTouchListener(new OnTouchListener() {
				PointF prev_pt;
				@Override
				public boolean onTouch(View view, MotionEvent me) {
					if(listener != null) {
						if(me.getAction() == MotionEvent.ACTION_DOWN) {
							prev_pt = new PointF(me.getX(), me.getY());
						} 
						else if(me.getAction() == MotionEvent.ACTION_UP) {
							// treat as a tap only if the touch barely moved
							if(prev_pt!=null && Math.abs(me.getX() - prev_pt.x) < 10 && Math.abs(me.getY() - prev_pt.y) < 10) {
								listener.onClick(CLICK_CLOSE, null);
							}
						}
					}
					// Returns false so the view's normal touch handling, including long click,
					// still runs.
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Switches the right pane to the tab at index, saving editor input first and highlighting only
	 * the chosen label.
	 */
	private void genLayout(int index) {
		// Must come before removeRightItem and the reset below, or the input in the visible editor
		// would be lost.
		updateDataToDriverObj();
		removeRightItem();
		// The next visit builds each editor again from the updated "control" array.
		codeLayout = widgetLayout = parameterLayout = feedbackLayout = delayLayout = null;
		
		try {
			for(int i = 0 ; i < menuItemArr.length ; i++) {
				menuItemArr[i].setOn(false);
			}
			// Position 0 is "Basic" in both menus, so it always takes this branch.
			if(index==0) { //basic
				if(basicLayout!=null && basicLayout.getParent()!=null) {
					basicLayout.end();
					getRightContent().removeView(basicLayout);
				}
				// Before any driver is chosen, the basic editor is filled from dataObj.
				basicLayout = new DeviceEditorBasicLayout(viewContext, selectedDriverObj==null?dataObj:selectedDriverObj, new DeviceEditorBasicLayout.Listener() {
					@Override
					public void onUpdateDriver(JSONObject obj) {
						// The reported object becomes the working copy that all later tabs edit.
						// The tabs after Basic are enabled only while it is non-null.
						selectedDriverObj = obj;
						try {
							if(selectedDriverObj != null) {
								selectedDriverObj.has("driver_id");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						for(int i = 0 ; i < menuItemArr.length ; i++) {
							if(i>0) {
								menuItemArr[i].setEnable(obj != null);
							}
						}
					}

					@Override
					public void onReplaceCode(String oldStr, String newStr) {
						if(selectedDriverObj!=null) {
						}
					}
					
					@Override
					public void onSearchDevice() {
						scrollToBottom();
					}

					@Override
					public JSONObject getSelectedDriver() {
						return selectedDriverObj;
					}
				}, rightW, pageListener);
				addItemToRight(basicLayout);
				menuItemArr[index].setOn(true);
			} else {
				// Without a driver nothing is shown, and the menu is left with no label
				// highlighted.
				if(selectedDriverObj != null) {
					if(codeLayout!=null && codeLayout.getParent()!=null) {
						getRightContent().removeView(codeLayout);
					}
					if(widgetLayout!=null && widgetLayout.getParent()!=null) {
						getRightContent().removeView(widgetLayout);
					}
					if(parameterLayout!=null && parameterLayout.getParent()!=null) {
						getRightContent().removeView(parameterLayout);
					}
					if(feedbackLayout!=null && feedbackLayout.getParent()!=null) {
						getRightContent().removeView(feedbackLayout);
					}
					if(delayLayout!=null && delayLayout.getParent()!=null) {
						getRightContent().removeView(delayLayout);
					}
					
					String[] menuTxtArr;
					if(selectedDriverObj.getString("protocol").contentEquals("global_cache")) {
						menuTxtArr = menuItemGlobalCacheTxt;
					} else {
						menuTxtArr = menuItemTxt;
					}
					
					// Labels are compared by text, so both label arrays must spell these names
					// exactly.
					if(menuTxtArr[index].contentEquals("Code")) {
						boolean hasIL = false;
						// The model is lowercased and its spaces removed before the test, so
						// "Sensor Mon 2" becomes "sensormon2" and sets hasIL.
						if(selectedDriverObj.getString("model").toLowerCase(Locale.ENGLISH).replace(" ", "").startsWith("sensormon")) {
							hasIL = true;
						}
						if(codeLayout==null) {
							// Only the Code editor gets the add button, wired to onClick_addCode,
							// plus the delete and learn callbacks. The other editors get none of
							// these.
							codeLayout = new DeviceEditorNameValueLayout(viewContext, selectedDriverObj.getJSONArray("control"), "code", selectedDriverObj.getString("format"), "Code", getRightContent().getWidth(), hasIL, listener_nameValue, ExIconButton.BTN_ADD, onClick_addCode);
						}
						addViewToRight(codeLayout);
					} else if(menuTxtArr[index].contentEquals("Widget")) {
						if(widgetLayout==null) {
							// The Widget tab edits each control's "type" field.
							widgetLayout = new DeviceEditorNameValueLayout(viewContext, selectedDriverObj.getJSONArray("control"), "type", selectedDriverObj.getString("format"), "Widget", getRightContent().getWidth(), false, null, 0, null);
						}
						addViewToRight(widgetLayout);
					} else if(menuTxtArr[index].contentEquals("Parameter")) {
						if(parameterLayout==null) {
							parameterLayout = new DeviceEditorNameValueLayout(viewContext, selectedDriverObj.getJSONArray("control"), "parameter", selectedDriverObj.getString("format"), "Parameter", getRightContent().getWidth(), false, null, 0, null);
						}
						addViewToRight(parameterLayout);
					} else if(menuTxtArr[index].contentEquals("Feedback")) {
						if(feedbackLayout==null) {
							feedbackLayout = new DeviceEditorNameValueLayout(viewContext, selectedDriverObj.getJSONArray("control"), "feedback", selectedDriverObj.getString("format"), "Feedback", getRightContent().getWidth(), false, null, 0, null);
						}
						addViewToRight(feedbackLayout);
					} else if(menuTxtArr[index].contentEquals("Delay")) {
						if(delayLayout==null) {
							delayLayout = new DeviceEditorNameValueLayout(viewContext, selectedDriverObj.getJSONArray("control"), "delay", selectedDriverObj.getString("format"), "Delay", getRightContent().getWidth(), false, null, 0, null);
						}
						addViewToRight(delayLayout);
					}
					
					menuItemArr[index].setOn(true);
					// Keeps the right pane at the width measured on first layout whichever editor
					// is shown.
					getRightContent().getLayoutParams().width = rightW;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies whatever the open editors hold back into selectedDriverObj. Name/value editors are
	 * matched to controls by their "id" as a string; the editors stay, so a declined submit keeps
	 * editing them. Any exception stops the copy at that point.
	 */
	private void updateDataToDriverObj() {
		try {
			if(basicLayout!=null) {
				// Read before the basic values overwrite it. If no driver is selected this throws
				// and nothing at all is copied.
				String oldSubAddress = selectedDriverObj.getString("sub_address");
				JSONObject basicObj = basicLayout.getValue();
				JSONArray nameArr = basicObj.names();
				int i = 0;
				for(i = 0 ; i < nameArr.length() ; i++) {
					// Every basic field is stored as a string, whatever type the editor returned.
					selectedDriverObj.put(nameArr.getString(i), basicObj.getString(nameArr.getString(i)));
				}
				String newSubAddress = selectedDriverObj.getString("sub_address");
				// On a change, each occurrence in code and feedback is rewritten. With old "01"
				// and new "02", code "PWR01ON" becomes "PWR02ON".
				if(!newSubAddress.contentEquals(oldSubAddress)) {
					for(i = 0 ; i < selectedDriverObj.getJSONArray("control").length() ; i++) {
						String code = selectedDriverObj.getJSONArray("control").getJSONObject(i).getString("code");
						selectedDriverObj.getJSONArray("control").getJSONObject(i).put("code", code.replace(oldSubAddress, newSubAddress));
						String feedback = selectedDriverObj.getJSONArray("control").getJSONObject(i).getString("feedback");
						selectedDriverObj.getJSONArray("control").getJSONObject(i).put("feedback", feedback.replace(oldSubAddress, newSubAddress));
					}
				}
			}
			if(codeLayout!=null) {
				JSONObject codeObj = codeLayout.getValue();
				for(int i = 0 ; i < selectedDriverObj.getJSONArray("control").length() ; i++) {
					String id = selectedDriverObj.getJSONArray("control").getJSONObject(i).getString("id");
					if(codeObj.has(id)) {
						selectedDriverObj.getJSONArray("control").getJSONObject(i).put("code", codeObj.getString(id));
					}
				}
				// The code editor's value also carries the driver-wide "format", stored next to
				// the per-id codes.
				selectedDriverObj.put("format", codeObj.getString("format"));
			}
			if(widgetLayout!=null) {
				JSONObject widgetObj = widgetLayout.getValue();
				for(int i = 0 ; i < selectedDriverObj.getJSONArray("control").length() ; i++) {
					String id = selectedDriverObj.getJSONArray("control").getJSONObject(i).getString("id");
					if(widgetObj.has(id)) {
						selectedDriverObj.getJSONArray("control").getJSONObject(i).put("type", widgetObj.getString(id));
					}
				}
			}
			if(parameterLayout!=null) {
				JSONObject parameterObj = parameterLayout.getValue();
				for(int i = 0 ; i < selectedDriverObj.getJSONArray("control").length() ; i++) {
					String id = selectedDriverObj.getJSONArray("control").getJSONObject(i).getString("id");
					if(parameterObj.has(id)) {
						selectedDriverObj.getJSONArray("control").getJSONObject(i).put("parameter", parameterObj.getString(id));
					}
				}
			}
			if(feedbackLayout!=null) {
				JSONObject feedbackObj = feedbackLayout.getValue();
				for(int i = 0 ; i < selectedDriverObj.getJSONArray("control").length() ; i++) {
					String id = selectedDriverObj.getJSONArray("control").getJSONObject(i).getString("id");
					if(feedbackObj.has(id)) {
						selectedDriverObj.getJSONArray("control").getJSONObject(i).put("feedback", feedbackObj.getString(id));
					}
				}
			}
			if(delayLayout!=null) {
				JSONObject delayObj = delayLayout.getValue();
				for(int i = 0 ; i < selectedDriverObj.getJSONArray("control").length() ; i++) {
					String id = selectedDriverObj.getJSONArray("control").getJSONObject(i).getString("id");
					if(delayObj.has(id)) {
						// Delays are stored as strings here, even though a new control starts with
						// the number 0.
						selectedDriverObj.getJSONArray("control").getJSONObject(i).put("delay", delayObj.getString(id));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes pipe-separated messages from the server side by prefix. SensorMon learn replies go to
	 * the code editor; Z-Wave, Wemo and ONVIF lists go to the basic editor.
	 */
	public void updateInterface(String message) {
		try {
			if(message.startsWith("IFSensorMon")) {
				// A reply of "IFSensorMon|IL|12|<payload>" splits into 4 parts. A message with no
				// "|" throws at strArr[1], and the error is only printed.
				String[] strArr = message.split("\\|");
				if(strArr[1].contentEquals("IL") && strArr.length==4) {
					if(codeLayout!=null) {
						// Applied only while the Code tab is open and the reply's id matches the
						// selected driver.
						if(selectedDriverObj!=null && selectedDriverObj.getString("id").contentEquals(strArr[2])) {
							if(learn_dialog!=null)
								learn_dialog.dismiss();
							learn_dialog = null;
							// "TIMEOUT" clears the learned code instead of setting one.
							if(strArr[3].contentEquals("TIMEOUT")) {
								codeLayout.setILCode("");
							} else {
								// After decompressing, each carriage return and line feed becomes
								// a literal backslash followed by r or n, so the code stays on one
								// line in the editor.
								String code = CompressHandler.decompress(strArr[3]).replace("\r", "\\r").replace("\n", "\\n");
								Log.e("updateInterface", code);
								Log.e("updateInterface", Fun.bytesToHex(code.getBytes()));
								codeLayout.setILCode(code);
							}
						}
					}
				}
			} else if(message.startsWith("IFZWaveDongle")) {
				// The whole message is passed on, prefix included, for the basic editor to parse.
				if(basicLayout!=null) {
					basicLayout.updateZWaveDeviceList(message);
				}
			} else if(message.startsWith("IFWemo")) {
				if(basicLayout!=null) {
					basicLayout.updateWemoDeviceList(message);
				}
			} else if(message.startsWith("IFOnvif")) {
				if(basicLayout!=null) {
					basicLayout.updateOnvifDeviceList(message);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes end on to the basic editor, if one was built; the name/value editors get no such
	 * call.
	 */
	public void end() {
		if(basicLayout!=null) {
			basicLayout.end();
		}
	}

	
	/**
	 * Downloads and unpacks the hzip package of each control in the background, then calls its
	 * listener on the UI thread.
	 */
	class DriverDownloader extends AsyncTask<Void, Void, Void> {
		JSONArray downloadArr;
		JSONObject driverObj;
		DriverDownloadListener listener;
		
		public DriverDownloader(DriverDownloadListener l, JSONObject obj) {
			listener = l;
			driverObj = obj;
			// The list is built on the calling thread, before execute, from the driver's controls
			// at that moment.
			downloadArr = new JSONArray();
			try{
				JSONArray arr = driverObj.getJSONArray("control");
				for(int i = 0 ; i < arr.length() ; i++) {
					JSONObject cObj = arr.getJSONObject(i);
					// A control without a "hzip" key throws here, which stops the collection at
					// that control.
					if(cObj.getString("type").contentEquals("hzip") && !cObj.getString("hzip").contentEquals("")) {
						JSONObject o = new JSONObject();
						o.put("id", cObj.getString("id"));
						o.put("hzip", cObj.getString("hzip"));
						downloadArr.put(o);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if(listener != null) {
				listener.onFinish();
			}
		}
		

		@Override
		protected Void doInBackground(Void... params) {
			try{
				for(int i = 0 ; i < downloadArr.length() ; i++) {
					JSONObject cObj = downloadArr.getJSONObject(i);
					// For a control with id 5, the file goes to the app files dir at hzip/5.zip
					// and is unpacked into hzip/5.
					String toPath = viewContext.getFilesDir().getAbsolutePath()+"/hzip/"+cObj.getString("id")+".zip";
					if(FileHandler.prepareInternalDir(viewContext, "hzip")) {
						Log.e("DriverDownloader", "download: "+Fun.server_url+cObj.getString("hzip"));
						// The download URL is Fun.server_url followed by the control's hzip path.
						if(FileHandler.downloadFileFromUrl(viewContext, Fun.server_url+cObj.getString("hzip"), toPath)) {
							File f = new File(toPath);
							Log.e("DriverDownloader", "hzip exists: "+(f.exists()?"T":"F"));
							if(f.exists()) {
								FileHandler.unzipInternalFile(viewContext, "/hzip/"+cObj.getString("id")+".zip", "hzip/"+cObj.getString("id"));
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Called once after the background work ends, even if the list was empty or failed.
	 */
	public interface DriverDownloadListener {
		public void onFinish();
	}
	
	/**
	 * Receives the close, submit and delete outcomes together with one of the CLICK_* types.
	 */
	public interface Listener {
		public void onClick(int clickType, JSONObject obj);
	}
}
