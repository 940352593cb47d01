package com.draterio.crm.drawer;

import android.support.v4.app.Fragment;

/**
 * The drawer's Dashboard entry; the dashboard itself is part of HomeNavDrawer's layout.
 */
public class DashboardFragment extends Fragment {
}
