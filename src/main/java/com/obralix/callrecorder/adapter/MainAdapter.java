/*
 * Feeds a RecyclerView with the call recordings of one tab (all, outgoing, incoming or important),
 * loaded from SQLController as date groups and shown as one flat list of rows. Every
 * position-based method finds its row by walking allContacts group by group and summing group
 * sizes. A search narrows those groups through filter(), and reloadData() queries the database
 * again and reapplies the stored query. A multi-select mode swaps each row's menu icon for a
 * checkbox and gathers ContactInfo objects in selectedItem for a batch delete or share. Mode and
 * data changes are reported through two listener interfaces, which must be set before any method
 * that calls them runs.
 */
package com.obralix.callrecorder.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.asynctask.LoadDurationTask;
import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.PlayFileRecoderActivity;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.maker.RingtoneEditActivity;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.model.GroupContactInfo;
import com.obralix.callrecorder.utils.FastScroller;
import com.obralix.callrecorder.utils.Utils;
import com.obralix.callrecorder.view.PopupMenuCustom;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Acts as the section indexer for FastScroller through getSectionForPosition, besides supplying
 * rows through the Impl methods of AdapterWithHeader.
 */
public class MainAdapter extends AdapterWithHeader<MainAdapter.CallViewHolder> implements FastScroller.SectionIndexer {
    /**
     * Shared by every MainAdapter instance. Whichever adapter last constructs or reloads replaces
     * it.
     */
    public static ArrayList<GroupContactInfo> lastLoadedContacts = new ArrayList<GroupContactInfo>();
    /**
     * This adapter's own tab's groups, as last loaded. filter() and an empty search read from it.
     */
    private ArrayList<GroupContactInfo> tabContacts;
    /**
     * The groups actually shown. The constructor fills it with a copy, while reloadData() and an
     * empty search point it at tabContacts itself, and a search gives it a fresh filtered list.
     */
    private ArrayList<GroupContactInfo> allContacts = new ArrayList<GroupContactInfo>();
    private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();
    /**
     * Last query given to onSearchContact; reloadData() reapplies it so a reload keeps the list
     * filtered.
     */
    private String txtSearch = "";
    /**
     * Items chosen in multi-select mode. Membership is tested with contains(), so it follows
     * ContactInfo's equals.
     */
    private ArrayList<ContactInfo> selectedItem = new ArrayList<ContactInfo>();
    private MainActivity mActivity;
    /**
     * One of the MainActivity tab constants; it picks which SQLController query fills the list.
     */
    int mTabType;
    private boolean mInDeleteMultiFileMode;
    /**
     * The dialog most recently built by delete() or showDialogDeleteMultiFile(); its buttons
     * dismiss it through this field.
     */
    Dialog mDialog;
    OnChangeModeListener modeListener;
    DataChangeListener listener;

    /**
     * Runs the same tab query as reloadData(). Any tab value not matched by a case falls back to
     * all contacts.
     */
    public MainAdapter(MainActivity activity, int tabType) {
        mActivity = activity;
        this.mTabType = tabType;
        switch (tabType) {
            case MainActivity.ALL_CALL:
                lastLoadedContacts = SQLController.getInstance(mActivity).getAllContacts();
                break;
            case MainActivity.OUT_GOING:
                lastLoadedContacts = SQLController.getInstance(mActivity).getOutCallContacts();
                break;
            case MainActivity.INCOMING:
                lastLoadedContacts = SQLController.getInstance(mActivity).getInCallContacts();
                break;
            case MainActivity.IMPORTANT:
                lastLoadedContacts = SQLController.getInstance(mActivity).getImpCallContacts();
                break;
            default:
                lastLoadedContacts = SQLController.getInstance(mActivity).getAllContacts();
                break;
        }
        tabContacts = lastLoadedContacts;
        // tabContacts keeps the loaded list itself, while allContacts gets its own list holding
        // the same groups, so later changes to allContacts' size do not touch tabContacts.
        allContacts.addAll(lastLoadedContacts);
    }

    /**
     * Notified when the multi-select mode is turned on or off.
     */
    public interface OnChangeModeListener {
        void onChangeMode(boolean actionMode);
    }

    /**
     * Notified when the shown data or the selection changes.
     */
    public interface DataChangeListener {
        void onDataChange();
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView only hands a
     * recycled holder back to the same position.
     */
    @Override
    public int getItemViewTypeImpl(int position) {
        return position;
    }


    /**
     * @return Total number of items in the dataset held by the adapter.
     */
    @Override
    public int getItemCountImpl() {
        // Counts rows, not groups: for groups holding 3 and 2 contacts the result is 5.
        int count = 0;
        for (int i = 0; i < allContacts.size(); i++) {
            count = count + allContacts.get(i).getAllContacts().size();
        }
        return count;
    }

    /**
     * Reloads only this adapter's tab, but also replaces the static lastLoadedContacts seen by
     * other instances.
     */
    public void reloadData() {

        switch (mTabType) {
            case MainActivity.ALL_CALL:
                lastLoadedContacts = SQLController.getInstance(mActivity).getAllContacts();
                break;
            case MainActivity.OUT_GOING:
                lastLoadedContacts = SQLController.getInstance(mActivity).getOutCallContacts();
                break;
            case MainActivity.INCOMING:
                lastLoadedContacts = SQLController.getInstance(mActivity).getInCallContacts();
                break;
            case MainActivity.IMPORTANT:
                lastLoadedContacts = SQLController.getInstance(mActivity).getImpCallContacts();
                break;
            default:
                lastLoadedContacts = SQLController.getInstance(mActivity).getAllContacts();
                break;
        }
        tabContacts = lastLoadedContacts;
        // A non-empty stored query is filtered against the fresh tabContacts, so search results
        // reflect the new data.
        if (txtSearch != null && !txtSearch.isEmpty()) {
            allContacts = filter(txtSearch);
        } else {
            allContacts = lastLoadedContacts;
        }
        notifyDataSetChanged();
    }


    @Override
    public CallViewHolder onCreateViewHolderImpl(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_call_item, parent, false);
        return new CallViewHolder(view);
    }

    /**
     * Maps a flat position to its group and offset. With group sizes 3 and 2, position 4 fails the
     * first range 0..2, count becomes 3, and it falls in 3..4, giving index 1 of the second group.
     * A position past the last row returns null.
     */
    public ContactInfo getItem(int position) {
        int count = 0;
        ContactInfo item = null;
        for (int i = 0; i < allContacts.size(); i++) {
            if (position >= count
                    && position < count + allContacts.get(i).getAllContacts().size()) {
                item = allContacts.get(i).getAllContacts().get(position - count);
                break;
            }
            count = count + allContacts.get(i).getAllContacts().size();
        }
        return item;
    }

    /**
     * Every bind sets the visibility, checked state, texts, icons and click handlers again,
     * because a holder can carry state from an earlier bind.
     */
    @Override
    public void onBindViewHolderImpl(CallViewHolder holder, final int position) {
        final ContactInfo info = getItem(position);
        if (mInDeleteMultiFileMode) {
            holder.imgMenu.setVisibility(View.INVISIBLE);
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            holder.imgMenu.setVisibility(View.VISIBLE);
            holder.checkbox.setVisibility(View.GONE);
        }
        String name_contact = info.getName();
        if (checkContainItem(info)) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }
        if (name_contact != null && !name_contact.equals("")) {
            holder.tvName.setText(info.getName());
        } else if (!info.isRecoding()) {
            // With no stored name, the name is looked up from the phone number in a posted
            // Runnable, so the lookup runs after this bind returns. A recording in progress keeps
            // its label below instead.
            holder.tvName.post(new Runnable() {
                @Override
                public void run() {
                    holder.tvName.setText(Utils.getContactName(mActivity, info.getPhoneNumber()));
                }
            });
        }

        if (info.isRecoding()) {
            holder.tvName.setText("Recoding..");
        }
        // The stored date is split at commas. When its first part equals today's date in MM/dd/yy
        // form, the label becomes the today string, a comma and the second part; otherwise the
        // stored date is shown unchanged.
        String[] strings = info.getDate().split(",");
        String date_today = new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date());
        String dateLbl = info.getDate();
        if (date_today.equals(strings[0])) {
            dateLbl = mActivity.getString(R.string.date_format_today) + "," + strings[1];
        }
        holder.tvCreatTime.setText(dateLbl);
        // Call type 0 shows the incoming icon and any other value the outgoing one; importance 0
        // shows the plain star and any other value the active star.
        holder.imageCallType.setImageResource(info.getCallType() == 0 ? R.drawable.incoming : R.drawable.outcoming);
        holder.imageFavor.setImageResource(info.getImportant() == 0 ? R.drawable.icons_star : R.drawable.icons_star_active);
        if (holder.tvDuration != null) {
            // A new LoadDurationTask is started on each bind with the recording path, and it
            // receives the duration TextView.
            new LoadDurationTask(holder.tvDuration).execute(
                    info.getRecordPath());
        }
        // In multi-select mode a tap toggles the item in selectedItem and sets the checkbox to
        // match; otherwise it opens PlayFileRecoderActivity with the ContactInfo serialized into
        // the extras.
        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInDeleteMultiFileMode) {
                    // toggle selection of this item
                    if (checkContainItem(info)) {
                        selectedItem.remove(info);
                        holder.checkbox.setChecked(false);
                    } else {
                        selectedItem.add(info);
                        holder.checkbox.setChecked(true);
                    }
                } else {
                    Intent intent = new Intent(mActivity, PlayFileRecoderActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(PlayFileRecoderActivity.CONTACT_INFO_DATA, info);
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }

            }
        });
        // Flips importance between 0 and 1, updates this row's star directly and stores the new
        // value with updateImportant, without notifying the adapter.
        holder.layoutFavor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.getImportant() == 1) {
                    info.setImportant(0);
                    holder.imageFavor.setImageResource(R.drawable.icons_star);
                } else {
                    info.setImportant(1);
                    holder.imageFavor.setImageResource(R.drawable.icons_star_active);
                }
                SQLController.getInstance(mActivity).updateImportant(info);
            }
        });

        holder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(holder.imgMenu, info);
            }
        });
    }

    /**
     * The exclusion state is read once when the menu is built, and the same value is handed to
     * ignore(), so the fourth entry either adds the number to the exclude list or removes it.
     */
    private void showPopupMenu(View view, final ContactInfo info) {
        // build menu entries
        boolean isExclude = Utils.isExcludeNumber(info.getPhoneNumber(), SQLController.getInstance(mActivity).getExcludeNumberArr());
        List<String> listDataMenu = new ArrayList<>();
        listDataMenu.add(mActivity.getResources().getString(R.string.delete));
        listDataMenu.add(mActivity.getResources().getString(R.string.share_with));
        listDataMenu.add(mActivity.getResources().getString(R.string.call));
        if (isExclude) {
            listDataMenu.add(mActivity.getResources().getString(R.string.included_list_new));
        } else {
            listDataMenu.add(mActivity.getResources().getString(R.string.options_exclude_new));
        }
        listDataMenu.add(mActivity.getResources().getString(R.string.edit_file));
        // Icons pair with the texts by index, so both lists must keep the same order and length,
        // and that order is what the switch on position below relies on.
        List<Integer> listIconMenu = new ArrayList<>();
        listIconMenu.add(R.drawable.icons_bin_more);
        listIconMenu.add(R.drawable.icons_share_more);
        listIconMenu.add(R.drawable.icons_call_more);
        listIconMenu.add(R.drawable.icons_blockrecoder_more);
        listIconMenu.add(R.drawable.icons_intrim_more);
        final PopupMenuCustom popupMenu = new PopupMenuCustom(mActivity, view, listDataMenu, listIconMenu);
        // setup on item click listener
        ListView lv = popupMenu.getListView();
        lv.setDivider(null);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Animation alphaAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                alphaAnimation.setDuration(10);
                view.startAnimation(alphaAnimation);
                popupMenu.getPopupWindow().dismiss();
                // Positions 0 to 4 match the order in which entries were added: delete, share,
                // call, exclude or include, edit.
                switch (position) {
                    case 0:
                        delete(info);
                        break;
                    case 1:

                        share(info);
                        break;
                    case 2:
                        call(info);
                        break;
                    case 3:
                        ignore(info,isExclude);
                        break;
                    case 4:
                        try {
                            // Opens RingtoneEditActivity explicitly, with the EDIT action, the
                            // recording path as data and the ContactInfo in the extras. Any
                            // failure while starting it is printed and the menu simply closes.
                            Intent editIntent = new Intent("android.intent.action.EDIT", Uri.parse(info.getRecordPath()));
                            editIntent.setClassName(mActivity.getPackageName(), RingtoneEditActivity.class.getName());
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(PlayFileRecoderActivity.CONTACT_INFO_DATA, info);
                            editIntent.putExtras(bundle);
                            mActivity.startActivity(editIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Uses reflection to find PopupMenu's declared field named mPopup, then calls
     * setForceShowIcon(true) on the object it holds. Any failure, such as a missing field or
     * method, is caught and printed, and the menu keeps its default behaviour.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void share(final ContactInfo info) {
        share(info.getRecordPath());
    }

    private void share(String filePath) {
        try {
            if (filePath != null && new File(filePath) != null) {
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
                    emailIntent.setType("audio/mpeg");
                    mActivity.startActivity(Intent.createChooser(emailIntent, "Share file "));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a confirm dialog from layout_delete_dialog. Only the OK button deletes anything;
     * cancel only dismisses.
     */
    private void delete(final ContactInfo info) {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_delete_dialog, null);
        TextView title_dialog = view.findViewById(R.id.title_dialog);
        TextView mess_dialog = view.findViewById(R.id.mess_dialog);
        title_dialog.setTypeface(MainActivity.faceMedium);
        mess_dialog.setTypeface(MainActivity.faceRegular);
        TextView btn_ok_dialog = view.findViewById(R.id.btn_ok_dialog);
        btn_ok_dialog.setTypeface(MainActivity.faceRegular);
        TextView btn_cancel_dialog = view.findViewById(R.id.btn_cancel_dialog);
        btn_cancel_dialog.setTypeface(MainActivity.faceRegular);
        btn_ok_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the database row, then the file, then broadcasts EVENT_RELOAD_DATA
                // locally; this adapter does not reload itself here.
                SQLController.getInstance(mActivity).deleteDataContact(info);
                Utils.deleteFile(info.getRecordPath());
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(MainActivity.EVENT_RELOAD_DATA));
                mDialog.dismiss();
            }
        });
        btn_cancel_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        alert.setView(view);
        mDialog = alert.create();
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        // The dialog is 90% of the screen width, e.g. 972 px on a 1080 px wide screen.
        int width = (int) (metrics.widthPixels * 0.9);
        // An interstitial ad is shown before the dialog only when Utils allows it and the ad is
        // loaded.
        if (Utils.isShowFullAdsAfterDelFiles(mActivity)) {
            if (mActivity.mInterstitialAd != null && mActivity.mInterstitialAd.isLoaded()) {
                mActivity.mInterstitialAd.show();
            }
        }
        mDialog.show();
        // The width is applied after show(), so it overrides the size the window takes when it is
        // shown.
        mDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Updates the exclude list in the database and reloads so the list reflects the change.
     */
    private void ignore(final ContactInfo info,boolean isExclude) {
        if (isExclude) {
            SQLController.getInstance(mActivity).removeExcludeNumber(info.getPhoneNumber());
        } else {
            SQLController.getInstance(mActivity).addExcludeNumber(info.getPhoneNumber());
        }
        reloadData();
    }

    /**
     * ACTION_CALL dials at once rather than opening the dialer, so the app needs the CALL_PHONE
     * permission.
     */
    private void call(final ContactInfo info) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + info.getPhoneNumber()));
        mActivity.startActivity(callIntent);
    }

    private void detail(final ContactInfo info) {
        try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(Utils.getContactIDFromNumber(mActivity, info.getPhoneNumber())));
                i.setData(contactUri);
                mActivity.startActivityForResult(i,105);
        } catch (Exception e) {
        }
    }

    /**
     * Matches the lower-cased query as a substring of each contact's name or phone number, both
     * lower-cased with Locale.US; a null name counts as empty and null entries are skipped.
     * Results keep the original order, and new group objects are built so tabContacts is left
     * unchanged, though the ContactInfo objects are shared.
     */
    private ArrayList<GroupContactInfo> filter(final String query) {
        ArrayList<GroupContactInfo> filteredContacts = new ArrayList<GroupContactInfo>();
        String lowerQuery = query.toLowerCase(Locale.US);
        if (tabContacts != null) {
            for (int j = 0; j < tabContacts.size(); j++) {
                GroupContactInfo group = tabContacts.get(j);
                String groupDateName = group.getDateName();
                ArrayList<ContactInfo> list = group.getAllContacts();
                for (int i = 0; i < list.size(); i++) {
                    ContactInfo contactInfo = list.get(i);
                    if (contactInfo != null) {
                        String name = contactInfo.getName() == null ? "" : contactInfo.getName().toLowerCase(Locale.US);
                        String phone = contactInfo.getPhoneNumber().toLowerCase(Locale.US);
                        if (name.contains(lowerQuery) || phone.contains(lowerQuery)) {
                            // A match joins the last result group when it has the same date name,
                            // otherwise it starts a new group. For query "55" with Today [A 5551,
                            // B 123] and Yesterday [C 955], the result is Today [A], Yesterday
                            // [C].
                            if (filteredContacts.size() == 0 || !(filteredContacts.get(filteredContacts.size() - 1).getDateName().equals(groupDateName))) {
                                GroupContactInfo groupInfo = new GroupContactInfo();
                                groupInfo.setDateName(groupDateName);
                                groupInfo.getAllContacts().add(contactInfo);
                                filteredContacts.add(groupInfo);
                            } else {
                                GroupContactInfo groupInfo = filteredContacts.get(filteredContacts.size() - 1);
                                groupInfo.getAllContacts().add(contactInfo);
                            }
                        }
                    }
                }
            }
        }
        return filteredContacts;
    }

    /**
     * Encodes to US-ASCII with unmappable characters ignored, then decodes, so every non-ASCII
     * character is dropped: "café" becomes "caf". If coding fails, the input is returned
     * unchanged.
     */
    private static String filterNonAscii(String inString) {
        Charset ascii = Charset.forName("US-ASCII");
        CharsetDecoder decoder = ascii.newDecoder();
        CharsetEncoder encoder = ascii.newEncoder();
        encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
        CharBuffer cbuf = CharBuffer.wrap(inString);
        try {
            return decoder.decode(encoder.encode(cbuf)).toString();
        } catch (CharacterCodingException cce) {
            String msg = "Exception during character encoding/decoding: " + cce.getMessage();
        }
        return inString;
    }

    /**
     * Converting to US-ASCII bytes replaces each non-ASCII character with '?', so the round trip
     * differs from the input exactly when the input holds a non-ASCII character.
     */
    private boolean isEncoded(final String string) {
        Charset asciiCs = Charset.forName("US-ASCII");
        return !new String(string.getBytes(asciiCs), asciiCs).equals(string);
    }

    /**
     * ASCII input is returned as is. Otherwise NFKD splits accented letters into a base letter
     * plus combining marks.
     */
    private String getAsciiString(final String value) {
        String returnValue = value;
        if (isEncoded(returnValue)) {
            final String temp = Normalizer.normalize(returnValue, Normalizer.Form.NFKD);
            final String pattern = Pattern.quote("[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+");
            if (isEncoded(returnValue)) {
                try {
                    // Converting to ASCII turns each leftover non-ASCII character into '?', and
                    // then every '?' is removed, including any the input already had. "é" becomes
                    // "e" plus a mark, then "e?", then "e". On an encoding error the value stays
                    // unchanged.
                    returnValue = new String(temp.replaceAll(pattern, "").getBytes("ascii"), "ascii").replaceAll("\\?", "");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    @Override
    public String getSectionForPosition(int position) {
        // Position 0 gets an empty section. Any other position uses item position - 1, and the
        // section is the first character of that item's name, or empty when the name is empty or
        // missing.
        position -= 1;
        String sectionFirstName = "";
        if (position >= 0) {
            sectionFirstName = getItem(position).getName();
            if (sectionFirstName == null) {
                sectionFirstName = "";
            } else if (sectionFirstName.length() > 0) {
                sectionFirstName = sectionFirstName.substring(0, 1);
            }
        }
        return sectionFirstName;
    }

    /**
     * Looks up the row's views once and applies the activity's shared typefaces.
     */
    public class CallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageFavor;
        ImageView imgMenu;
        ImageView imageCallType;
        LinearLayout layoutFavor;
        TextView tvName;
        TextView tvCreatTime;
        TextView tvDuration;
        CheckBox checkbox;
        RelativeLayout layoutItem;
        View mainView;

        public CallViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_contact_name);
            tvName.setTypeface(MainActivity.faceMedium);
            tvCreatTime = itemView.findViewById(R.id.tv_create_time);
            tvCreatTime.setTypeface(MainActivity.faceRegular);
            imageCallType = itemView.findViewById(R.id.image_call_type);
            tvDuration = itemView.findViewById(R.id.tv_call_duration);
            tvDuration.setTypeface(MainActivity.faceRegular);
            imageFavor = itemView.findViewById(R.id.image_favorite);
            layoutFavor = itemView.findViewById(R.id.ll_favorite);
            imgMenu = itemView.findViewById(R.id.ll_item_menu);
            layoutItem = itemView.findViewById(R.id.item_layout);
            checkbox = itemView.findViewById(R.id.checkbox_selected);
            // The checkbox can neither be clicked nor enabled, so taps reach the row's click
            // listener, which keeps selectedItem and the checkbox in step.
            checkbox.setClickable(false);
            checkbox.setEnabled(false);
            mainView = itemView;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * setOnDataChangeListener must have been called first, since listener is used without a null
     * check. A null or empty query shows tabContacts itself.
     */
    public void onSearchContact(String query) {
        txtSearch = query;
        if (query != null && !query.isEmpty()) {
            allContacts = filter(query);
        } else {
            allContacts = tabContacts;
        }
        notifyDataSetChanged();
        listener.onDataChange();
    }

    public boolean isInDeleteMultiFileMode() {
        return mInDeleteMultiFileMode;
    }

    /**
     * True once the selection holds at least as many entries as getItemCount() reports, including
     * when both are zero.
     */
    public boolean isSelectAll() {
        return selectedItem.size() >= getItemCount();
    }

    private boolean checkContainItem(ContactInfo info) {
        return selectedItem.contains(info);
    }

    /**
     * Entering or leaving the mode always starts with an empty selection. Both listeners must be
     * set, and the mode listener is told before the data listener.
     */
    public void showCheckbox(boolean isShow) {
        // notify adapter
        mInDeleteMultiFileMode = isShow;
        selectedItem.clear();
        modeListener.onChangeMode(mInDeleteMultiFileMode);
        notifyDataSetChanged();
        listener.onDataChange();
    }

    public void setOnChangeModeListener(OnChangeModeListener onChangeModeListener) {
        modeListener = onChangeModeListener;
    }

    public void setOnDataChangeListener(DataChangeListener dataChangeListener) {
        listener = dataChangeListener;
    }


    public void setSelectAll() {
        // delete items to prevent duplicate add
        selectedItem.clear();
        // Each flat position from 0 up to getItemCount() is resolved through getItem().
        for (int i = 0; i < getItemCount(); i++) {
            selectedItem.add(getItem(i));
        }
        notifyDataSetChanged();
        listener.onDataChange();
    }

    public void clearSelected() {
        selectedItem.clear();
        notifyDataSetChanged();
        listener.onDataChange();
    }

    /**
     * Same steps as showCheckbox(false).
     */
    public void exitDeleteMultiFileMode() {
        // notify adapter
        mInDeleteMultiFileMode = false;
        selectedItem.clear();
        modeListener.onChangeMode(mInDeleteMultiFileMode);
        notifyDataSetChanged();
        listener.onDataChange();
    }

    /**
     * Shows the confirm dialog only when something is selected; with nothing selected the user
     * gets a toast instead.
     */
    public void deleteMultiFile() {
        if (selectedItem.size() > 0) {
            showDialogDeleteMultiFile();
        } else {
            showToast(mActivity.getString(R.string.txt_choose_at_leat_one));
        }
    }

    public void shareMultiFile() {
        if (selectedItem.size() > 0) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.abc_shareactionprovider_share_with));
            share.setType("*/*");
            ArrayList<Uri> files = new ArrayList<Uri>();
            for (ContactInfo info : selectedItem) {
                File file = new File(info.getRecordPath());
                files.add(Uri.fromFile(file));
            }
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            mActivity.startActivity(share);
            mActivity.mBtnCancel.performClick();
        } else {
            showToast(mActivity.getString(R.string.txt_choose_at_leat_one));
        }
    }

    /**
     * The same steps as the OK button in delete(), without a dialog; called once per item, it
     * sends one reload broadcast for each.
     */
    public void deleteWithoutConfirm(ContactInfo info) {
        SQLController.getInstance(mActivity).deleteDataContact(info);
        Utils.deleteFile(info.getRecordPath());
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(MainActivity.EVENT_RELOAD_DATA));
    }

    /**
     * Keeps only selected items whose recording file still exists on disk and replaces the list
     * rather than removing entries in place.
     */
    private void emptyRemovedItem() {
        ArrayList<ContactInfo> newSelectedItem = new ArrayList<>();
        for (ContactInfo info : selectedItem) {
            File file = new File(info.getRecordPath());
            if (file.exists()) {
                newSelectedItem.add(info);
            }
        }
        selectedItem = newSelectedItem;
    }

    /**
     * The message states how many items are selected, read when the dialog is built.
     */
    public void showDialogDeleteMultiFile() {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_delete_dialog, null);
        TextView title_dialog = view.findViewById(R.id.title_dialog);
        TextView mess_dialog = view.findViewById(R.id.mess_dialog);
        title_dialog.setTypeface(MainActivity.faceMedium);
        mess_dialog.setTypeface(MainActivity.faceRegular);
        mess_dialog.setText(mActivity.getString(R.string.delete_multi_record_content_1) + " " + selectedItem.size() + "\n" + mActivity.getString(R.string.delete_multi_record_content_2));
        TextView btn_ok_dialog = view.findViewById(R.id.btn_ok_dialog);
        btn_ok_dialog.setTypeface(MainActivity.faceRegular);
        TextView btn_cancel_dialog = view.findViewById(R.id.btn_cancel_dialog);
        btn_cancel_dialog.setTypeface(MainActivity.faceRegular);
        btn_ok_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deletion loop must run before exitDeleteMultiFileMode(), which clears
                // selectedItem; in the other order nothing would be deleted.
                for (int i = 0; i < selectedItem.size(); i++) {
                    deleteWithoutConfirm(selectedItem.get(i));
                }
                // notify back to list
                exitDeleteMultiFileMode();
                mActivity.mBtnCancel.performClick();
                mDialog.dismiss();
            }
        });
        btn_cancel_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        alert.setView(view);
        mDialog = alert.create();
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.9);
        // Same ad, width and layout steps as in delete().
        if (Utils.isShowFullAdsAfterDelFiles(mActivity)){
            if (mActivity.mInterstitialAd != null && mActivity.mInterstitialAd.isLoaded()) {
                mActivity.mInterstitialAd.show();
            }
        }
        mDialog.show();
        mDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showToast(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }
}
