package com.mivotor.assist.sdk.permissions;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.resources.ResourceHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks view trees resolving each view's permission marker: its own tag, else the nearest
 * ancestor's, starting from the default marker at the root.
 */
public class PermissionChecker {
	private static final String TAG = PermissionChecker.class.getSimpleName();

	private final int permissionId;

	public PermissionChecker(Context context) {
		// Resource id of the tag key under which views carry their permission marker.
		permissionId = ResourceHelper.getId(context, Assist.PERMISSIONS_RES_ID_KEY);
	}

	/**
	 * Finds the non interactive views for agents
	 *
	 * @param rootView views the root view
	 * @param nonInteractiveViews a list which will get populated
	 * @param agents all agents in call
	 */
	public void getNonInteractiveViewsForAgents(ViewGroup rootView, List<View> nonInteractiveViews, List<Agent> agents) {
		// Default root permission is interactive and viewable
		Set<String> agentsIntersectingInteractivePermissions = intersectAgentsInteractivePermissions(agents);
		Set<String> agentsIntersectingViewablePermissions = intersectAgentsViewablePermissions(agents);

		getNonInteractiveViews(rootView, nonInteractiveViews, agentsIntersectingInteractivePermissions, agentsIntersectingViewablePermissions, AgentImpl.DEFAULT_PERMISSION);
	}

	private void getNonInteractiveViews(View view, List<View> nonInteractiveViews, Set<String> agentsIntersectingInteractivePermissions, Set<String> agentsIntersectingViewablePermissions, String inheritedPermission) {
		// Private views are excluded along with their whole subtree, whatever their marker.
		if (isPrivateTagSet(view)) {
			nonInteractiveViews.add(view);
		} else {
			String permissionMarkerOnView = (String) view.getTag(permissionId);

			String permissionMarker;

			if (permissionMarkerOnView != null) {
				permissionMarker = permissionMarkerOnView;
			} else {
				// Permission will have been inherited -
				permissionMarker = inheritedPermission;
			}

			if (!permissionSetContainsPermissionMarker(agentsIntersectingViewablePermissions, permissionMarker)) {
				// View and all children are not viewable by agent - add to list of non-interactives, don't bother examining children
				nonInteractiveViews.add(view);
			} else {
				// View and children are viewable
				if (!permissionSetContainsPermissionMarker(agentsIntersectingInteractivePermissions, permissionMarker)) {
					// view itself is not interactive by agent - add to list of non-interactives
					nonInteractiveViews.add(view);
				}
				// continue to check children cos they may be different
				if (view instanceof ViewGroup) {
					// Children are visited last to first, so the topmost sibling is examined
					// first.
					for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
						getNonInteractiveViews(((ViewGroup) view).getChildAt(i), nonInteractiveViews, agentsIntersectingInteractivePermissions, agentsIntersectingViewablePermissions, permissionMarker);
					}
				}
			}
		}
	}

	/**
	 * Finds the views at a location together with their interactive status for the source initiator
	 *
	 * @param rootView views the root view
	 * @param interactiveStatusViewHolders a list which will get populated
	 * @param agents all agents in call
	 * @param x the x coordinate in screen space of a touch
	 * @param y the y coordinate in screen space of a touch
	 * @param layoutOffsetY application's Y pan value
	 * @param agentSource the source initiating the touch
	 */
	public void getZOrderedViewsAtLocation(ViewGroup rootView, List<InteractiveStatusViewHolder> interactiveStatusViewHolders, List<Agent> agents, int x, int y, int layoutOffsetY, Agent agentSource) {
		Log.d(TAG, "getZOrderedViewsAtLocation: x: " + x + " y: " + y);
		// Default root permission is interactive and viewable
		Set<String> agentsIntersectingViewablePermissions = intersectAgentsViewablePermissions(agents);

		// Interactivity uses only the touching agent's permissions, while viewability must hold
		// for every agent.
		getViewsAtLocation(rootView, interactiveStatusViewHolders, agentSource.getInteractivePermissions(), agentsIntersectingViewablePermissions, AgentImpl.DEFAULT_PERMISSION, true, x, y, layoutOffsetY);
	}

	private void getViewsAtLocation(View view, List<InteractiveStatusViewHolder> interactiveStatusViewHolders, Set<String> agentsIntersectingInteractivePermissions, Set<String> agentsIntersectingViewablePermissions, String inheritedPermission, boolean viewable, int x, int y, int layoutOffsetY) {
		if (isPointInsideView(view, x, y, layoutOffsetY)) {

			String permissionMarkerOnView = (String) view.getTag(permissionId);

			String permissionMarker;

			if (permissionMarkerOnView != null) {
				permissionMarker = permissionMarkerOnView;
			} else {
				// Permission will have been inherited -
				permissionMarker = inheritedPermission;
			}

			// Once false, viewable stays false for all descendants; a private view hides its whole
			// subtree.
			viewable = !isPrivateTagSet(view) && viewable && permissionSetContainsPermissionMarker(agentsIntersectingViewablePermissions, permissionMarker);

			if (view instanceof ViewGroup) {
				for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
					getViewsAtLocation(((ViewGroup) view).getChildAt(i), interactiveStatusViewHolders, agentsIntersectingInteractivePermissions, agentsIntersectingViewablePermissions, permissionMarker, viewable, x, y, layoutOffsetY);
				}
			}
			// Added after its children, so the list runs from the deepest, topmost hit views back
			// to the root.
			addViewToList(view, interactiveStatusViewHolders, agentsIntersectingInteractivePermissions, permissionMarker, viewable);
		}
	}

	/**
	 * Bounds are exclusive on all sides: a touch exactly on an edge counts as outside.
	 */
	private boolean isPointInsideView(View view, int x, int y, int layoutPanOffsetY) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		// The pan offset shifts the view down: a view at screen y=100 with offset 50 is treated as
		// starting at 150.
		int viewY = location[1] + layoutPanOffsetY;
		// point is inside view bounds
		return ((x > viewX) && (x < (viewX + view.getWidth())) &&
				(y > viewY) && (y < (viewY + view.getHeight())));
	}

	private void addViewToList(View view, List<InteractiveStatusViewHolder> interactiveStatusViewHolders, Set<String> agentsIntersectingInteractivePermissions, String permissionMarker, boolean viewable) {
		if (viewable && permissionSetContainsPermissionMarker(agentsIntersectingInteractivePermissions, permissionMarker)) {
			interactiveStatusViewHolders.add(new InteractiveStatusViewHolder(view, true));
		} else {
			interactiveStatusViewHolders.add(new InteractiveStatusViewHolder(view, false));
		}
	}

	/**
	 * Finds the interactive views for agent
	 *
	 * @param rootView views the root view
	 * @param interactiveViews a list which will get populated
	 * @param agents all agents in call
	 */
	public void getInteractiveViews(ViewGroup rootView, List<View> interactiveViews, List<Agent> agents) {
		Set<String> agentsIntersectingInteractivePermissions = intersectAgentsInteractivePermissions(agents);
		Set<String> agentsIntersectingViewablePermissions = intersectAgentsViewablePermissions(agents);

		getInteractiveViews(rootView, interactiveViews, agentsIntersectingInteractivePermissions, agentsIntersectingViewablePermissions, AgentImpl.DEFAULT_PERMISSION);
	}

	public void getInteractiveViews(View view, List<View> interactiveViews, Set<String> agentsIntersectingInteractivePermissions, Set<String> agentsIntersectingViewablePermissions, String inheritedPermission) {
		// Private views and everything under them are never reported as interactive.
		if (!PermissionChecker.isPrivateTagSet(view)) {
			String permissionMarkerOnView = (String) view.getTag(permissionId);

			String permissionMarker = (permissionMarkerOnView != null) ? permissionMarkerOnView : inheritedPermission;

			// A non-viewable view ends the descent, so none of its children are added.
			if (permissionSetContainsPermissionMarker(agentsIntersectingViewablePermissions, permissionMarker)) {
				if (permissionSetContainsPermissionMarker(agentsIntersectingInteractivePermissions, permissionMarker)) {
					interactiveViews.add(view);
				}
				if (view instanceof ViewGroup) {
					for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
						getInteractiveViews(((ViewGroup) view).getChildAt(i), interactiveViews, agentsIntersectingInteractivePermissions, agentsIntersectingViewablePermissions, permissionMarker);
					}
				}
			}
		}
	}

	/**
	 * Returns the markers every agent has; an empty agent list yields null, which the containment
	 * check treats as granting nothing.
	 */
	public Set<String> intersectAgentsInteractivePermissions(List<Agent> agents) {
		boolean firstAgentPermissionSet = true;

		Set<String> agentsPerms = null;

		for (Agent agent : agents) {
			Set<String> agentPermissions = agent.getInteractivePermissions();
			if (firstAgentPermissionSet) {
				agentsPerms = new HashSet<String>(agentPermissions);
				firstAgentPermissionSet = false;
			} else {
				// retainAll works on the copy, leaving each agent's own set unchanged.
				agentsPerms.retainAll(agentPermissions);
			}
		}

		return agentsPerms;
	}

	/**
	 * Same intersection for viewable markers; null for an empty agent list.
	 */
	public Set<String> intersectAgentsViewablePermissions(List<Agent> agents) {
		boolean firstAgentPermissionSet = true;

		Set<String> agentsViewablePerms = null;

		for (Agent agent : agents) {
			Set<String> agentPermissions = agent.getViewablePermissions();
			if (firstAgentPermissionSet) {
				agentsViewablePerms = new HashSet<String>(agentPermissions);
				firstAgentPermissionSet = false;
			} else {
				agentsViewablePerms.retainAll(agentPermissions);
			}
		}

		return agentsViewablePerms;
	}

	private boolean isPermissionMarkerSet(final String permissionMarker) {
		return (permissionMarker != null) && !permissionMarker.isEmpty();
	}

	/**
	 * Determines if the permission marker of a view is in the relevant permission set. If the view
	 * has no permission marker then it is assumed that the default permission will apply and thus
	 * the permission set will be checked for that.
	 *
	 * @param view The view to check.
	 * @param permissionSet Set containing permission markers to match against.
	 * @return True if the view's permission marker exists in the permission set. False otherwise.
	 */
	public boolean isPermissionMarkerInPermissionSet(View view, Set<String> permissionSet) {
		String permissionMarker = (String) view.getTag(permissionId);
		boolean isPermissionMarkerSet = isPermissionMarkerSet(permissionMarker);

		// An empty-string tag is treated like no tag and falls back to the default marker.
		return ((isPermissionMarkerSet && permissionSetContainsPermissionMarker(permissionSet, permissionMarker)) ||
				(!isPermissionMarkerSet && permissionSetContainsPermissionMarker(permissionSet, AgentImpl.DEFAULT_PERMISSION)));
	}

	/**
	 * A null set grants nothing; matching ignores case, so "Default" matches "default".
	 */
	private boolean permissionSetContainsPermissionMarker(Set<String> permissionSet, String permissionMarker) {
		if (permissionSet != null) {
			for (String permission : permissionSet) {
				if (permission.equalsIgnoreCase(permissionMarker)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isPrivateTagSet(View view) {
		Object viewTag = view.getTag(Assist.PRIVATE_VIEW_TAG);
		// Compared by reference: any tag except null and the Boolean.FALSE instance marks the view
		// private.
		return (viewTag != null && viewTag != Boolean.FALSE);
	}
}
