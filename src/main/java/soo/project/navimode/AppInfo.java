package soo.project.navimode;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;

public class AppInfo {
	public Drawable mIcon;
	public String mAppName;
	public String mAppPackge;

	public interface AppFilter {
		public void init();
		public boolean filterApp(ApplicationInfo info);
	}

	// Sorted by app name, in the order of the current locale
	public static final Comparator<AppInfo> ALPHA_COMPARATOR = new Comparator<AppInfo>() {
		// Collator.getInstance() takes the default locale once, when this comparator is built, so
		// a later locale change does not reorder the list.
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(AppInfo a, AppInfo b) {
			return collator.compare(a.mAppName, b.mAppName);
		}
	};

	// Keeps apps that the user installed and system apps that were updated
	public static final AppFilter THIRD_PARTY_FILTER = new AppFilter() {
		@Override
		public void init() {
		}

		@Override
		public boolean filterApp(ApplicationInfo info) {
			// An updated system app carries both flags, so the second test keeps it. A plain
			// system app has FLAG_SYSTEM alone and is dropped.
			return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					|| (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
		}
	};
}
