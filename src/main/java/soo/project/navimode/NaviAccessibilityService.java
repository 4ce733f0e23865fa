/*
 * Does nothing until StopService sets force_stop_pending, then works in two steps over successive
 * events: first it clicks an enabled node whose text matches the force_stop string, and on a later
 * event it clicks the node with view id android:id/button1 and resets both flags. stop_clicked
 * carries the step between events.
 */
package soo.project.navimode;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

// Presses Force stop, then OK, on the App info screen that StopService opened
public class NaviAccessibilityService extends AccessibilityService {
	public static boolean force_stop_pending = false;
	private boolean stop_clicked = false;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (!force_stop_pending) return;
		AccessibilityNodeInfo root = getRootInActiveWindow();
		if (root == null) return;
		if (!stop_clicked) {
			AccessibilityNodeInfo stop = findNode(root, getString(R.string.force_stop));
			// A disabled or absent button is left alone, so the next event tries again.
			if (stop != null && stop.isEnabled()) {
				stop.performAction(AccessibilityNodeInfo.ACTION_CLICK);
				stop_clicked = true;
			}
		} else {
			AccessibilityNodeInfo ok = findNode(root, "android:id/button1");
			if (ok != null) {
				ok.performAction(AccessibilityNodeInfo.ACTION_CLICK);
				stop_clicked = false;
				force_stop_pending = false;
			}
		}
	}

	// The first node whose text or view id is key
	private AccessibilityNodeInfo findNode(AccessibilityNodeInfo node, String key) {
		// Text is compared ignoring case and the id exactly; the search checks a node before its
		// children, so the first match in depth-first order wins.
		if (key.equalsIgnoreCase(String.valueOf(node.getText())) || key.equals(node.getViewIdResourceName())) return node;
		for (int i = 0; i < node.getChildCount(); i++) {
			AccessibilityNodeInfo child = node.getChild(i);
			AccessibilityNodeInfo found = child == null ? null : findNode(child, key);
			if (found != null) return found;
		}
		return null;
	}

	@Override
	public void onInterrupt() {
	}
}
