/*
 * Background thread that asks the theme server for the style list and reports the outcome to the
 * activity's handler by message code. It posts 0 to open the progress dialog. It registers the
 * device if no UID is stored, then sends a type 5 request with the last update time, market flag
 * and sort flag. A missing document posts 2, and a missing or nonzero Return posts 1. A successful
 * reply is routed by NeedUpgrade and then by Status. The updating flag is true for the length of
 * the run.
 */
package com.evteria.walisms.theme;

import unnamed.ClientRequest;
import unnamed.DocumentLoader;
import unnamed.HttpRequest;
import unnamed.RequestParams;

class ThemeUpdateThread extends Thread {
	final ThemeCommonActivity activity;
    final String lastUpdateTime;
    final String isHaveGMarket;
    final String sortFlag;
    
	ThemeUpdateThread(ThemeCommonActivity activity, String lastUpdateTime, String isHaveGMarket, String sortFlag) {
		super();
		this.activity = activity;
        this.lastUpdateTime = lastUpdateTime;
        this.isHaveGMarket = isHaveGMarket;
        this.sortFlag = sortFlag;
	}

	@Override
	public void run() {
		activity.cancelled = false;
		activity.updating = true;
		// uiHandler is used here without a null check, so it must be set before the thread starts.
		activity.uiHandler.sendEmptyMessage(0);
		if (activity.prefs.getString("UID") == null) {
			activity.registerDevice();
		}
		ClientRequest request = new ClientRequest(activity.activityContext);
		request.setType(5);
		request.putParam("LastUpdateTime", lastUpdateTime);
		request.putParam("IsHaveGMarket", isHaveGMarket);
		request.putParam("Sort_flag", sortFlag);
		DocumentLoader loader = new HttpRequest("http://theme.example/smspcontrol/ls.htm",
				request, activity.activityContext.getApplicationContext(), false)
				.send();
		// A null loader means no document came back, and code 2 makes the handler show an alert
		// whose positive button goes to the activity.
		if (loader != null) {
			RequestParams node = loader.findElement(null, "response");
			if (node != null) {
				RequestParams child = loader.findElement(node, "Return");
				// Return must be exactly "0" to continue; a missing Return or any other value,
				// such as "1", posts 1.
				if (child == null){
					if (activity.uiHandler != null) {
						activity.uiHandler.sendEmptyMessage(1);
					}
				} else if (!"0".equals(child.getValue())) {
					if (activity.uiHandler != null) {
						activity.uiHandler.sendEmptyMessage(1);
					}
				} else {
					// if the server asks for an app upgrade, skip the theme check
					RequestParams upgradeNode = loader.findElement(null, "NeedUpgrade");
					// A NeedUpgrade value of "0" posts 15 and skips Status; a missing node or any
					// other value falls through to the Status check.
					if (upgradeNode != null && "0".equals(upgradeNode.getValue())) {
						if (activity.uiHandler != null) {
							activity.uiHandler.sendEmptyMessage(15);
						}
					} else {
						node = loader.findElement(null, "Status");
						// Status "5172" sends 3 and "5560" stores the list. "5570" and "1101" send
						// 1, as does a missing Status. Any other status sends nothing.
						if (node == null) {
							if (activity.uiHandler != null) {
								activity.uiHandler.sendEmptyMessage(1);
							}
						} else if ("5172".equals(node
								.getValue())) {
							if (activity.uiHandler != null) {
								activity.uiHandler.sendEmptyMessage(3);
							}
						} else {
							if ("5560".equals(node.getValue())) {
								// LastUpdateTime, when present, replaces activity.updateTime
								// before the list is parsed.
								node = loader.findElement(null, "LastUpdateTime");
								if (node != null) {
									activity.updateTime = node.getValue();
								}
								node = loader.findElement(null, "ThemeList");
								if (node != null) {
									int count = node.getChildCount();
									RequestParams item = null;
									
									int[] size = null;
									long[] update_time = null;
									int[] theme_photo_size = null;
									
									String[] urls = null;
									String[] package_names = null;
									String[] photo_urls = null;
									String[] descriptions = null;
									String[] photo_names = null;

									// Each array is created on first use with room for all count
									// items, so a count of 0 leaves every array null when
									// loadStyleList is called.
									for (int i = 0; i < count; i++) {
										item = node.getChild(i);
										// Each item is expected to carry Url, PackageName,
										// PhotoUrl and Desc, and their values are read without
										// null checks.
										child = loader.findElement(item, "Url");
										if (urls == null) {
											urls = new String[count];
										}
										urls[i] = child.getValue();
										child = loader.findElement(item, "PackageName");
										if (package_names == null) {
											package_names = new String[count];
										}
										package_names[i] = child.getValue();
										child = loader.findElement(item, "PhotoUrl");
										String value = child.getValue();
										if (photo_urls == null) {
											photo_urls = new String[count];
										}
										photo_urls[i] = value;
										child = loader.findElement(item, "Desc");
										if (descriptions == null) {
											descriptions = new String[count];
										}
										descriptions[i] = child.getValue();
										if (photo_names == null) {
											photo_names = new String[count];
										}
										// The image name is the text after the last slash of
										// PhotoUrl, so "a/b/c.png" gives "c.png"; with no slash
										// lastIndexOf is -1 and the whole value is kept.
										photo_names[i] = value.substring(value
												.lastIndexOf('/') + 1);
										if (size == null) {
											size = new int[count];
										}
										child = loader.findElement(item, "Size");
										// Size, Timestamp and PhotoSize fall back to 0 when
										// missing or not numeric, because both a null child and a
										// parse error are caught.
										try {
											size[i] = Integer.parseInt(child.getValue());
										} catch (Exception e) {
											size[i] = 0;
										}
										
										if (update_time == null) {
											update_time = new long[count];
										}
										child = loader.findElement(item, "Timestamp");
										try {
											update_time[i] = Long.parseLong(child.getValue());
										} catch (Exception e) {
											update_time[i] = 0;
										}
										
										if (theme_photo_size == null) {
											theme_photo_size = new int[count];
										}
										child = loader.findElement(item, "PhotoSize");
										try {
											theme_photo_size[i] = Integer.parseInt(child.getValue());
										} catch (Exception e) {
											theme_photo_size[i] = 0;
										}
									}

									// The arrays line up by index, so entry i of each one
									// describes the same theme.
									activity.loadStyleList(photo_urls, package_names, urls, size, descriptions,
											photo_names, update_time, theme_photo_size);
									if (activity.uiHandler != null) {
										activity.uiHandler.sendEmptyMessage(14);
									}
								}
								// Code 4 is posted for every 5560 status, whether or not ThemeList
								// was present, and follows code 14 when a list was loaded.
								if (activity.uiHandler != null) {
									activity.uiHandler
											.sendEmptyMessage(4);
								}
							} else if ("5570"
									.equals(node.getValue())
									|| "1101"
											.equals(node.getValue())) {
								if (activity.uiHandler != null) {
									activity.uiHandler.sendEmptyMessage(1);
								}
							}
						}
					}
				}
			}
		} else {
			if (activity.uiHandler != null) {
				activity.uiHandler.sendEmptyMessage(2);
			}
		}
		// Cleared only after all result codes for this run have been posted.
		activity.updating = false;
	}
}
