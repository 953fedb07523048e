/*
 * Lets the user pick where call recordings are saved by browsing a folder tree with an
 * internal-storage root and, when UtilsFun knows an SD card path, an SD card root. Clicking a node
 * shows its path, lists its readable, writable, non-hidden subfolders from disk on expansion, and
 * drops them on collapse. The OK button appends the CallRecorders folder when needed, creates it,
 * saves it through saveNewPath, which keeps a short history of earlier locations, and then shows a
 * result dialog. The lifecycle methods and a screen-on receiver share static flags in MainActivity
 * to decide when the pattern unlock screen must appear.
 */
package com.obralix.callrecorder.folder;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.PatternUnlockActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.utils.AdsUtils;
import com.obralix.callrecorder.utils.Utils;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class TreeViewActivity extends Activity {
    /**
     * Stays null when UtilsFun.pathExtSDCard is null, and onCreate then gives the root a single
     * child instead of two.
     */
    TreeNode folderExtSDCard;
    /**
     * Top node for internal storage, whose path is pathInter.
     */
    TreeNode storage;


    ViewGroup containerView;

    private AndroidTreeView tView;

    /**
     * Name of the recordings folder. The OK button appends it unless the chosen path already ends
     * with it, and getDirExtSDCard lists the parent of an SD path that ends with it.
     */
    String folder;
    /**
     * Root of external storage. The click listener treats any path containing it as internal
     * storage when picking the storage note.
     */
    String pathInter;
    // Dossiers de premier niveau du stockage interne
    List<String> pathHeader = new ArrayList<>();
    /**
     * Folder names filled by getDir at the same indexes as the paths in pathHeader.
     */
    List<String> listDataHeader = new ArrayList<>();

    /**
     * Paths and names of the SD card's top folders at matching indexes; filled only below KitKat.
     */
    List<String> pathHeaderExtSDCard = new ArrayList<>();
    List<String> listDataHeaderExtSDCard = new ArrayList<>();

    TextView note_location;
    TextView btn_ok_folder;
    /**
     * Saved location read in onCreate. The click listener compares node paths against it to switch
     * the OK button between Choose and Cancel.
     */
    String textPath;
    //    Stocker dernier item après click
    Object valueSave;
    private RelativeLayout rltStatusBar;
    private TextView statusBar;
    public static Typeface faceRegular;
    public static Typeface faceBold;
    public static Typeface faceMedium;
    public static Typeface faceLight;
    /**
     * True between onResume and onPause, so the receiver only asks for the pattern while this
     * screen is in front.
     */
    private boolean isResumed = false;
    BroadcastReceiver screenOFFandON = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When a passcode is enabled and this screen is resumed, the screen-on branch launches
            // the unlock screen itself. It also clears MainActivity.isScreenOn so that a later
            // onResume does not launch it a second time.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                MainActivity.isScreenOn = true;
                if (PreferencesUtils.getPassEnable(instance) && isResumed) {
                    MainActivity.isScreenOn = false;
                    Intent startPassword = new Intent(instance, PatternUnlockActivity.class);
                    startPassword.putExtra("action", "passcode_action_confirm");
                    // If the unlock activity is already in the task, it is brought to the front
                    // instead of being stacked again.
                    startPassword.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(startPassword);
                }
            }
        }
    };

    /**
     * Used by every Arrays.sort on a directory listing here; a null comparator makes Arrays.sort
     * fall back to File's natural ordering by path name.
     */
    Comparator<? super File> comparator;
    /**
     * Set near the end of onCreate, just before the receiver that reads it is registered, and
     * cleared in onDestroy.
     */
    public static TreeViewActivity instance;

    public static TreeViewActivity getInstance() {
        return instance;
    }

    /**
     * Set only by onBackPressed, so that onPause can tell leaving through back apart from leaving
     * for elsewhere.
     */
    boolean isBackPressed = false;

    private void callAds() {
        AdsUtils.inflateSmartBannerAds(this, viewAdsBottom);
    }

    @Override
    public void onBackPressed() {
        // Marks the return as a back navigation, so that MainActivity's onResume and this
        // activity's onPause do not treat it as leaving the app.
        isBackPressed = true;
        MainActivity.isSubActivityBack = true;
        super.onBackPressed();
    }

    private FrameLayout viewAdsBottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tree_view);

        // The typefaces are static and must be set before loadGui, which applies faceRegular and
        // faceMedium to its views.
        faceMedium = Typeface.createFromAsset(this.getAssets(), "fonts/sf-ui-text-medium.ttf");
        faceLight = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-light.ttf");
        faceBold = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-bold.ttf");
        faceRegular = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-regular.ttf");

        // While UtilsFun.storageTime is still null, storage data is prepared from the internal
        // root. The labels built below call storageTime.substring(2) whenever isCantCalFreeSpace
        // is false.
        if (UtilsFun.storageTime == null) {
            String pathInternal = Environment.getExternalStorageDirectory().toString();
            UtilsFun.createFolderExtSDCard(TreeViewActivity.this, pathInternal);
            UtilsFun.checkSpaceAndSaveValue(TreeViewActivity.this, pathInternal);
        }
        viewAdsBottom = findViewById(R.id.view_banner_ads);
        TextView title_bar = findViewById(R.id.title_bar);
        title_bar.setTypeface(TreeViewActivity.faceMedium);
        // Must be set before the OK button can be used, since its handler compares the last path
        // segment with this name.
        folder = "CallRecorders";

        pathInter = Environment.getExternalStorageDirectory().toString();

        // liaison composants graphique
        loadGui();
        // Parcourir le stockage interne
        getDir(pathInter);

        // Decides which storage note to show. A saved location that contains the SD card's parent
        // directory counts as SD card. For example, with pathExtSDCard
        // /storage/ABCD/CallRecorders, a saved path /storage/ABCD/Music/CallRecorders gets the SD
        // card note.
        textPath = PreferencesUtils.getSaveLocation(TreeViewActivity.this);
        if (UtilsFun.pathExtSDCard != null) {
            String pathSDCardParent = new File(UtilsFun.pathExtSDCard).getParentFile().getAbsolutePath();
            if (textPath.contains(pathSDCardParent)) {
                note_location.setText(UtilsFun.noteStorage(TreeViewActivity.this, true));
            } else {
                note_location.setText(UtilsFun.noteStorage(TreeViewActivity.this, false));
            }
        } else {
            note_location.setText(UtilsFun.noteStorage(TreeViewActivity.this, false));
        }

        TreeNode rootNodes = TreeNode.root();
        String valueStorageSDCard;
        if (UtilsFun.pathExtSDCard != null) {
            if (!UtilsFun.isCantCalFreeSpace) {
                // The label is the SD card name, then " (", the free memory, the localized word
                // for available, and storageTimeSDCard without its first two characters. When free
                // space could not be calculated, only the name is shown.
                valueStorageSDCard = " (" + UtilsFun.storageMemorySDCard + " " + getResources().getString(R.string.avaliable_infomation) + " " + UtilsFun.storageTimeSDCard.substring(2);
            } else {
                valueStorageSDCard = "";
            }
            folderExtSDCard = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.ic_sd_card, (getResources().getString(R.string.sd_card) + valueStorageSDCard), UtilsFun.pathExtSDCard, TreeViewActivity.this));
        }

        String valueStorage;
        // Builds the same label for internal storage, using storageMemory and storageTime.
        if (!UtilsFun.isCantCalFreeSpace) {
            valueStorage = " (" + UtilsFun.storageMemory + " " + getResources().getString(R.string.avaliable_infomation) + " " + UtilsFun.storageTime.substring(2);
        } else {
            valueStorage = "";
        }
        storage = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.ic_location_of_recording, (getResources().getString(R.string.internal_storage) + valueStorage), pathInter, TreeViewActivity.this));

        if (folderExtSDCard != null) {
            // Below KitKat, the SD card's top folders and two levels of their subfolders are
            // attached up front. From KitKat on, the SD node starts empty and fills on click like
            // any other node.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getDirExtSDCard(UtilsFun.pathExtSDCard);
                getFolderExtSDCard(folderExtSDCard);
            }
            rootNodes.addChildren(storage, folderExtSDCard);
        } else {
            rootNodes.addChild(storage);
        }

        // Every node uses IconTreeItemHolder for its row and nodeClickListener for clicks, so each
        // node value must be an IconTreeItem.
        tView = new AndroidTreeView(this, rootNodes);
        tView.setDefaultAnimation(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        tView.setDefaultViewHolder(IconTreeItemHolder.class);
        tView.setDefaultNodeClickListener(nodeClickListener);
        containerView.addView(tView.getView());

        // Restores the expansion state that onSaveInstanceState stored under "tState"; an empty or
        // missing string is ignored.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                tView.restoreState(state);
            }
        }
        // Registering the receiver after instance is set lets the receiver pass instance as its
        // Context; onDestroy unregisters it.
        instance = this;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOFFandON, filter);
        // Set at creation so that the first onResume does not take the return-from-outside branch
        // and ask for the pattern.
        MainActivity.isSubActivityBack = true;
        if (Utils.isShowAds()) {
            callAds();

        }
    }

    /**
     * A click shows the node's path, switches the OK button between Choose and Cancel, and updates
     * the storage note. If node.isExpanded() is true it removes all children. Otherwise it lists the folder
     * again and adds one child per qualifying subfolder, so every expansion reads the disk fresh.
     */
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            IconTreeItemHolder.IconTreeItem items = (IconTreeItemHolder.IconTreeItem) value;
            // Définir le chemin vers la text view
            statusBar.setText(items.path);
            rltStatusBar.setVisibility(View.VISIBLE);

            // Remembers the last clicked item.
            valueSave = value;

            // Clicking the node that is already the saved location turns the button into Cancel,
            // which the OK handler treats as closing without saving.
            if (!textPath.equals(items.path)) {
                btn_ok_folder.setText(getString(R.string.choose));
                btn_ok_folder.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_white, 0, 0, 0);

            } else {
                btn_ok_folder.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_cancel_white, 0, 0, 0);
                btn_ok_folder.setText(getString(R.string.cancel));

            }
            // A plain substring test: paths containing pathInter get the internal note, and all
            // others, such as SD card paths, get the SD card note.
            if (items.path.contains(pathInter)) {
                note_location.setText(UtilsFun.noteStorage(TreeViewActivity.this, false));
            } else {
                note_location.setText(UtilsFun.noteStorage(TreeViewActivity.this, true));
            }

            IconTreeItemHolder holder = (IconTreeItemHolder) node.getViewHolder();

            // The children are copied into listToDelete first, because removeChildView changes
            // node's child list while the loop walks it.
            if (node.isExpanded()) {
                List<TreeNode> childNodes = node.getChildren();
                if (childNodes != null && childNodes.size() > 0) {
                    List<TreeNode> listToDelete = new ArrayList<>();
                    listToDelete.addAll(childNodes);
                    for (TreeNode child : listToDelete) {
                        holder.removeChildView(child);
                    }
                }
            } else {
                File f = new File(items.path);

                // A null listing, as for a missing or unreadable folder, ends the click after the
                // status bar, button and note have been updated, so no children are added.
                File[] files = f.listFiles();
                if (files != null) {
                    Arrays.sort(files, comparator);
                } else return;

                for (int i = 0; i < files.length; i++) {
                    File fileNameAtPosition = files[i];
                    // Only folders that are not hidden and are both readable and writable become
                    // children. A read-only folder is skipped even if it holds subfolders.
                    if (!fileNameAtPosition.isHidden() && fileNameAtPosition.canRead() && fileNameAtPosition.canWrite())
                        if (!fileNameAtPosition.isFile()) {
                            if (fileNameAtPosition.isDirectory()) {
                                holder.addChildView(node, new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.ic_folder, fileNameAtPosition.getName(), fileNameAtPosition.getPath(), TreeViewActivity.this)));
                            }
                        }
                }
            }
        }
    };

    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {
            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
            valueSave = value;
            return true;
        }
    };

    private int counter = 0;

    private void fillDownloadsFolder(TreeNode parent) {
        TreeNode node = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, "Downloads" + counter++, null, this));
        parent.addChild(node);
        if (counter < 5) {
            fillDownloadsFolder(node);
        }
    }

    // Parcourir le contenu du fichier
    private void getDir(String dirPath) {
        File f = new File(dirPath);
        File[] files = f.listFiles();
        if (files != null) {
            Arrays.sort(files, comparator);
        } else return;

        for (int i = 0; i < files.length; i++) {

            File fileNameAtPosition = files[i];

            if (!fileNameAtPosition.isHidden() && fileNameAtPosition.canRead() && fileNameAtPosition.canWrite())
                if (!fileNameAtPosition.isFile()) {
                    if (fileNameAtPosition.isDirectory()) {
                        pathHeader.add(fileNameAtPosition.getPath());
                        listDataHeader.add(fileNameAtPosition.getName());
                    }
                }
        }

    }

    /**
     * When the SD path ends with the recordings folder name, its parent is listed instead. For
     * example, /storage/ABCD/CallRecorders lists /storage/ABCD, and /storage/ABCD lists itself.
     */
    private void getDirExtSDCard(String dirPath) {
        File f;
        String dirPathSub = dirPath.substring(dirPath.lastIndexOf("/") + 1);
        if (dirPathSub.equals(folder)) {
            f = new File(dirPath.substring(0, dirPath.lastIndexOf("/")));
        } else {
            f = new File(dirPath);
        }

        // Keeps the same filter as the click listener and stores each match's path and name at the
        // same index of the two lists.
        File[] files = f.listFiles();
        if (files != null) {
            Arrays.sort(files, comparator);
        } else return;

        for (int i = 0; i < files.length; i++) {

            File fileNameAtPosition = files[i];

            if (!fileNameAtPosition.isHidden() && fileNameAtPosition.canRead() && fileNameAtPosition.canWrite())
                if (!fileNameAtPosition.isFile()) {
                    if (fileNameAtPosition.isDirectory()) {
                        pathHeaderExtSDCard.add(fileNameAtPosition.getPath());
                        listDataHeaderExtSDCard.add(fileNameAtPosition.getName());
                    }
                }
        }
    }

    private void getFolderInter(TreeNode root) {

        for (int i = 0; i < listDataHeader.size(); i++) {

            TreeNode parent = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.ic_folder, listDataHeader.get(i), pathHeader.get(i), TreeViewActivity.this));

            ArrayList<String> checkChild = new ArrayList<>();
            ArrayList<String> getChild = new ArrayList<>();

            File f = new File(pathHeader.get(i));

            File[] files = f.listFiles();
            if (files != null) {
                Arrays.sort(files, comparator);
            } else continue;

            for (int j = 0; j < files.length; j++) {

                File fileNameAtPosition = files[j];

                if (!fileNameAtPosition.isHidden() && fileNameAtPosition.canRead() && fileNameAtPosition.canWrite())
                    if (!fileNameAtPosition.isFile()) {
                        if (fileNameAtPosition.isDirectory()) {
                            //Ajout le si contient le dossier dans un autre dossier dans l'objet checkChild
                            checkChild.add(fileNameAtPosition.getPath());
                            getChild.add(fileNameAtPosition.getName());

                            TreeNode nodeChild = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.ic_folder, fileNameAtPosition.getName(), fileNameAtPosition.getPath(), TreeViewActivity.this));
                            File fileUnderFolder = new File(fileNameAtPosition.toString());
                            File[] filesUnder = fileUnderFolder.listFiles();
                            if (filesUnder != null) {
                                Arrays.sort(filesUnder, comparator);
                            } else continue;
                            for (int k = 0; k < filesUnder.length; k++) {
                                File fileUnderFolderPosition = filesUnder[k];
                                if (!fileUnderFolderPosition.isHidden() && fileUnderFolderPosition.canRead() && fileUnderFolderPosition.canWrite())
                                    if ((!fileUnderFolderPosition.isFile()) && fileUnderFolderPosition.isDirectory()) {
                                        TreeNode nodeUnderChil = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.ic_folder, fileUnderFolderPosition.getName(), fileUnderFolderPosition.getPath(), TreeViewActivity.this));
                                        nodeChild.addChild(nodeUnderChil);
                                    }
                            }

                            parent.addChild(nodeChild);
                        }

                    }
            }
            root.addChild(parent);
        }


    }

    /**
     * For each collected SD folder, builds a node holding its qualifying subfolders, each with its
     * own qualifying subfolders, which is two levels below the top folder.
     */
    private void getFolderExtSDCard(TreeNode folderExtSDCard) {
        for (int i = 0; i < listDataHeaderExtSDCard.size(); i++) {
            TreeNode parent = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.ic_folder, listDataHeaderExtSDCard.get(i), pathHeaderExtSDCard.get(i), TreeViewActivity.this));
            ArrayList<String> checkChild = new ArrayList<>();
            ArrayList<String> getChild = new ArrayList<>();
            File f = new File(pathHeaderExtSDCard.get(i));

            File[] files = f.listFiles();
            if (files != null) {
                Arrays.sort(files, comparator);
            } else continue;
            // A top folder whose listing is null is skipped by continue before it is added, so it
            // does not appear at all.
            for (int j = 0; j < files.length; j++) {
                File fileNameAtPosition = files[j];
                if (!fileNameAtPosition.isHidden() && fileNameAtPosition.canRead() && fileNameAtPosition.canWrite())
                    if (!fileNameAtPosition.isFile()) {
                        if (fileNameAtPosition.isDirectory()) {
                            checkChild.add(fileNameAtPosition.getPath());
                            getChild.add(fileNameAtPosition.getName());
                            TreeNode nodeChild = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.ic_folder, fileNameAtPosition.getName(), fileNameAtPosition.getPath(), TreeViewActivity.this));
                            File fileUnderFolder = new File(fileNameAtPosition.toString());
                            // Likewise, a subfolder whose listing is null is never added to
                            // parent, because continue skips parent.addChild.
                            File[] filesUnder = fileUnderFolder.listFiles();
                            if (filesUnder != null) {
                                Arrays.sort(filesUnder, comparator);
                            } else continue;
                            for (int k = 0; k < filesUnder.length; k++) {
                                File fileUnderFolderPosition = filesUnder[k];

                                if (!fileUnderFolderPosition.isHidden() && fileUnderFolderPosition.canRead() && fileUnderFolderPosition.canWrite())
                                    if ((!fileUnderFolderPosition.isFile()) && fileUnderFolderPosition.isDirectory()) {
                                        TreeNode nodeUnderChil = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.ic_folder, fileUnderFolderPosition.getName(), fileUnderFolderPosition.getPath(), TreeViewActivity.this));
                                        nodeChild.addChild(nodeUnderChil);
                                    }
                            }
                            parent.addChild(nodeChild);
                        }
                    }
            }
            folderExtSDCard.addChild(parent);
        }
    }


    private void loadGui() {
        // Định vị các widget trong các nhóm các thành phần giao diện
        containerView = findViewById(R.id.container);
        // The status bar row stays hidden until the first node click fills it with a path.
        rltStatusBar = findViewById(R.id.lnl_status_bar);
        statusBar = findViewById(R.id.status_bar);
        statusBar.setTypeface(TreeViewActivity.faceRegular);
        note_location = findViewById(R.id.note_location);
        note_location.setTypeface(TreeViewActivity.faceRegular);

        LinearLayout image_back_folder = findViewById(R.id.image_back_folder);
        image_back_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so that the back flags are set the same way as with
                // the hardware back key.
                onBackPressed();
            }
        });

        TextView btn_defaul_folder = findViewById(R.id.btn_defaul_folder);
        btn_defaul_folder.setTypeface(TreeViewActivity.faceRegular);
        btn_defaul_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the default path as the location, with the same history handling as a
                // normal choice, then leaves.
                String pathDefault = PreferencesUtils.getPathDefault(TreeViewActivity.this);
                saveNewPath(pathDefault);
                onBackPressed();
            }
        });

        btn_ok_folder = findViewById(R.id.btn_ok_folder);
        btn_ok_folder.setTypeface(TreeViewActivity.faceRegular);
        btn_ok_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen path is whatever the last node click wrote into the status bar.
                String textPath = statusBar.getText().toString();
                String textHeader = textPath.substring(textPath.lastIndexOf("/") + 1);

                // Cancel is detected by comparing the button's label with the localized Cancel
                // string, which the click listener sets for the already-saved path.
                if ((getString(R.string.cancel)).equals(btn_ok_folder.getText().toString())) {
                    finish();
                } else {
                    // For example, /storage/emulated/0/Music becomes
                    // /storage/emulated/0/Music/CallRecorders, while a path already ending in
                    // CallRecorders stays as it is.
                    if (!textHeader.equals(folder)) {
                        textPath += "/" + folder;
                    }
                    File fileCheck = new File(textPath);
                    if (!fileCheck.exists()) {
                        fileCheck.mkdirs();
                    }
                    // The mkdirs result is not used; checking existence again sends a failed
                    // creation to the error dialog in the else branch.
                    if (fileCheck.exists()) {
                        saveNewPath(textPath);
                        // Only a path exactly equal to UtilsFun.pathExtSDCard gets the SD card
                        // dialog, and every other saved path gets the change-location dialog.
                        // Closing either one leaves the screen.
                        if (textPath.equals(UtilsFun.pathExtSDCard)) {
                            final Dialog dialog = new Dialog(TreeViewActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setContentView(R.layout.dialog_notification_change_sdcard);
                            dialog.setCanceledOnTouchOutside(false);

                            TextView textView = dialog.findViewById(R.id.tv_path_folder);
                            textView.setText(textPath);

                            TextView tv = dialog.findViewById(R.id.btn_close);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } else {
                            final Dialog dialog = new Dialog(TreeViewActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setContentView(R.layout.dialog_notification_change_location);
                            dialog.setCanceledOnTouchOutside(false);

                            TextView textView = dialog.findViewById(R.id.tv_path_folder);
                            textView.setText(textPath);

                            TextView tv = dialog.findViewById(R.id.btn_close);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TreeViewActivity.this.onBackPressed();
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }

                    } else {
                        // Creation failed: the SD card dialog layout is reused with tv_gone hidden
                        // and an error text. Closing only dismisses it, so the user stays on the
                        // tree to pick again.
                        final Dialog dialog = new Dialog(TreeViewActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setContentView(R.layout.dialog_notification_change_sdcard);
                        dialog.setCanceledOnTouchOutside(false);

                        TextView textView = dialog.findViewById(R.id.tv_path_folder);
                        TextView tvGone = dialog.findViewById(R.id.tv_gone);
                        tvGone.setVisibility(View.GONE);
                        textView.setText(getResources().getString(R.string.can_not_creat_folder));

                        TextView tv = dialog.findViewById(R.id.btn_close);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    }
                }
            }
        });



    }


    /**
     * Does nothing when pathSelect is already the saved location. Otherwise pathSelect is removed
     * from the ';'-separated history of old paths. The current location is put at the front unless
     * it is the default path or the SD card path, and in that case the stored history is left as
     * it was. The new location is always saved at the end.
     */
    private void saveNewPath(String pathSelect) {
        String textArrayAllPath = null;
        String currentLocation = PreferencesUtils.getSaveLocation(this);
        if (!pathSelect.equals(currentLocation)) {
            String arrayPathOld = PreferencesUtils.getArrayPathOld(this);
            List<String> listArrayPathOld = null;
            if (!arrayPathOld.isEmpty()) {
                listArrayPathOld = new ArrayList<>();
                String[] arrayOld = arrayPathOld.split(";");
                for (String path : arrayOld) {
                    listArrayPathOld.add(path);
                }

                listArrayPathOld.remove(pathSelect);
            }

            String pathSDCard = UtilsFun.pathExtSDCard;
            String pathDefault = PreferencesUtils.getPathDefault(this);

            if (!pathDefault.equals(currentLocation) && (pathSDCard == null || (pathSDCard != null && !currentLocation.equals(pathSDCard)))) {
                if (listArrayPathOld != null) {
                    // Tracing the join: the first entry sets the string, and later entries are
                    // appended only while count is below 3, so at most three paths are kept. For
                    // example, history /a;/b;/c with current /x and selection /b gives [/x,/a,/c]
                    // and then "/x;/a;/c".
                    listArrayPathOld.add(0, currentLocation);
                    int count = 0;
                    for (String lastPath : listArrayPathOld) {
                        if (textArrayAllPath == null) {
                            textArrayAllPath = lastPath;
                        } else {
                            if (count < 3) {
                                textArrayAllPath += (";" + lastPath);
                            }
                        }
                        count++;
                    }
                    PreferencesUtils.setArrayPathOld(this, textArrayAllPath);
                } else {
                    // With an empty history, the current location becomes its only entry.
                    PreferencesUtils.setArrayPathOld(this, currentLocation);
                }
            }
            PreferencesUtils.savePathLocation(this, pathSelect);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the tree's expansion state under the key that onCreate reads back.
        outState.putString("tState", tView.getSaveState());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOFFandON);
        // Cleared only if it still points to this activity, so a newer instance is not wiped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        isResumed = false;

        // Leaving by any route other than back clears isSubActivityBack, which makes the next
        // onResume, here or in MainActivity, ask for the pattern.
        if (!isBackPressed)
            MainActivity.isSubActivityBack = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Only the first matching flag is handled. A home click, a screen-on, or a return that did
        // not come through back each reset their flag, and then launch the unlock screen if a
        // passcode is enabled.
        isResumed = true;


        if (MainActivity.isHomeClick) {
            MainActivity.isHomeClick = false;
            MainActivity.isScreenOn = false;
            if (PreferencesUtils.getPassEnable(this)) {
                Intent startPassword = new Intent(this, PatternUnlockActivity.class);
                startPassword.putExtra("action", "passcode_action_confirm");
                startPassword.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(startPassword);
            }

        } else if (MainActivity.isScreenOn) {

            MainActivity.isScreenOn = false;
            if (PreferencesUtils.getPassEnable(this)) {
                Intent startPassword = new Intent(this, PatternUnlockActivity.class);
                startPassword.putExtra("action", "passcode_action_confirm");
                startPassword.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(startPassword);
            }

        } else if (!MainActivity.isSubActivityBack) {
            // Set again so that repeated resumes do not ask for the pattern twice.
            MainActivity.isSubActivityBack = true;
            MainActivity.isScreenOn = false;
            if (PreferencesUtils.getPassEnable(this)) {
                Intent startPassword = new Intent(this, PatternUnlockActivity.class);
                startPassword.putExtra("action", "passcode_action_confirm");
                startPassword.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(startPassword);
            }

        }


        super.onResume();

    }
}
