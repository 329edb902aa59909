/*
 * Handles the positive button of the delete-confirmation dialog by starting a DeleteTask, reaching
 * the grid adapter, its context and the owning activity through owner.
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.DialogInterface;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    /**
     * Fixed when the row's delete view was clicked; DeleteTask reads its id and file name for the
     * request.
     */
    final PhotosViewActivity.PhotoItem item;
    final PVoiceViewActivity.PVoiceGridAdapter.DeleteClickListener owner;
    
    DeleteConfirmListener(PVoiceViewActivity.PVoiceGridAdapter.DeleteClickListener owner, PhotosViewActivity.PhotoItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        PVoiceViewActivity.PVoiceGridAdapter adapter = owner.getAdapter();
        
        DeleteTask at = new DeleteTask(DeleteConfirmListener.this, adapter.context,
                adapter.getOwnerActivity().getStr(R.string.main_more_profile_pvoice_viewall_deleting));

        // The empty argument array goes unused, because requestDelete takes everything it needs
        // from item.
        at.execute(new String[] { });
    }
}
