/*
 * Feeds a list of tree nodes to a list view, showing each node's page heading with an icon. The
 * icon depends on whether the node is a folder and, when push is enabled, on its parent's label.
 * The list passed to the constructor is kept by reference, not copied.
 */
package com.ixtatix.instantphr.iphr.adapter2;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.model.TreeNode;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter{
	
	private LayoutInflater layoutInflater = null;
	private ArrayList<TreeNode> folders;
	private Activity activity;
	
	public FolderAdapter(Activity a, ArrayList<TreeNode> folders)
	{
		this.activity= a;
		this.folders = folders; 

	}
	@Override
	public View getView(int position, View cView, ViewGroup parent) {
		TreeNode folderDO = folders.get(position);
		LayoutInflater inflater = activity.getLayoutInflater();
		View row = cView;
		// Reuses a recycled row when one is given, and inflates only when cView is null.
		if (row == null)
			row = inflater.inflate(R.layout.drawer_listview_item,null);
			
		ImageView image = (ImageView) row.findViewById(R.id.imgFolderIcon);
		// Folders always get the folder icon. The push and mobile-root check applies only to
		// non-folders, and it reads parent.label, so such a node must have a parent.
		if(folderDO.isFolder)
		{
			image.setImageResource(R.drawable.ic_menu_folder);
		}
		// with push enabled, items directly under the mobile root show no icon
		else if(AppFlags.isPushEnabled && folderDO.parent.label.equalsIgnoreCase("mobile-root"))
		{
			image.setImageResource(android.R.color.transparent);
		}else
		{
			
			image.setImageResource(R.drawable.ic_menu_item);	
		}
		
		Log.d("laptopName", folderDO.label );
		TextView vName = (TextView) row.findViewById(R.id.txtOne);
		// The row shows pageHeading; label is only logged above.
		vName.setText(folderDO.pageHeading);

		return row;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the TreeNode, so callers get back
		// the index rather than the node.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
