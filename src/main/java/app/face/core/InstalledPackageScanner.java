/*
 * Checks installed packages against a list of package names and returns a string of "1"
 * characters, one per match. scanPackages looks at every listed package and falls back to "0" when
 * nothing matches. scanSystemPackages looks only at packages flagged as system apps and returns an
 * empty string when nothing matches.
 */
package app.face.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public abstract class InstalledPackageScanner
{
    public static String scanPackages(Context context, String[] checkList)
    {
        final PackageManager packageManager = context.getPackageManager();

        // GET_UNINSTALLED_PACKAGES also lists packages that were removed with their data kept.
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		StringBuilder state= new StringBuilder();
        for (PackageInfo info : packages)
        {
            String packageName = info.packageName;
            for (String appName : checkList)
            {
                // Each matching checklist entry appends, so a name listed twice in checkList adds
                // two "1"s for one package.
                if (appName.equals(packageName))
                {
                    state.append("1");
                }
           }

         }
		// Runs only when no match occurred, giving "0"; with two matches the result stays "11".
		if(!state.toString().contains("1")){state.append("0");}
        return state.toString();
    }

    public static String scanSystemPackages(Context context,String[] checkList)
    {
		StringBuilder state=new StringBuilder();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++)
		{
			PackageInfo packageInfo = packageInfos.get(i);
			String packageName = packageInfo.packageName;
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			int flags = applicationInfo.flags;
			// Non-system packages are skipped even when their names are in the list.
			if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			{
				for (String appName : checkList)
				{
					if (packageName.equals(appName))
					{
						state.append(1);
					}
				}
			}
		}

		return state.toString();
	

}
}
