package com.fenvavel;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.ui.FenvavelListViewActivity;
import com.fenvavel.ui.FileArrayAdapter;
import com.fenvavel.util.Option;
import com.fenvavel.util.ToolBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File browser that starts at external storage. Folders open in place; a chosen file is read as
 * one tag a line, "name,RFID", and each line whose RFID is not a tag yet becomes a new tag.
 */
public class TagFileImportActivity extends FenvavelListViewActivity
{
	private static final String FOLDER = "Folder";
	private static final String PARENT_DIRECTORY = "Parent Directory";

	private File rootDir;
	private File currentDir;
	private FileArrayAdapter adapter;
	private TextView textViewCurrentDir;
	private DataBaseHelper myDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_file_import);

		myDbHelper = ((GlobalState)getApplication()).getDbHelper();
		textViewCurrentDir = (TextView)findViewById(R.id.textViewCurrentDir);

		rootDir = Environment.getExternalStorageDirectory();
		currentDir = rootDir;
		fill(currentDir);
	}

	/**
	 * Lists the folders of dir, then its files, each sorted by name, under a parent entry unless
	 * dir is the starting folder.
	 */
	private void fill(File dir)
	{
		textViewCurrentDir.setText(dir.getAbsolutePath());

		File[] entries = dir.listFiles();
		if (entries == null)
			entries = new File[0];
		Arrays.sort(entries, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});

		List<Option> folders = new ArrayList<Option>();
		List<Option> files = new ArrayList<Option>();
		for (File entry : entries)
		{
			if (entry.isDirectory())
				folders.add(new Option(entry.getName(), FOLDER, entry.getAbsolutePath()));
			else
				files.add(new Option(entry.getName(), "File Size: " + entry.length(), entry.getAbsolutePath()));
		}
		folders.addAll(files);
		if (!dir.equals(rootDir) && dir.getParentFile() != null)
			folders.add(0, new Option("..", PARENT_DIRECTORY, dir.getParent()));

		adapter = new FileArrayAdapter(this, R.layout.row_tag_file_import, folders);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Option option = adapter.getItem(position);
		if (option.getData().equals(FOLDER) || option.getData().equals(PARENT_DIRECTORY))
		{
			currentDir = new File(option.getPath());
			fill(currentDir);
		}
		else
		{
			importTags(new File(option.getPath()));
		}
	}

	/**
	 * Each line holds a name and an RFID split at its last comma. Blank or incomplete lines and
	 * RFIDs that are already tags are skipped; the rest are inserted in one transaction.
	 */
	private void importTags(File file)
	{
		int added = 0;
		int skipped = 0;
		BufferedReader reader = null;
		myDbHelper.beginTransaction();
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
			{
				int comma = line.lastIndexOf(',');
				if (comma < 0)
				{
					if (line.trim().length() > 0)
						skipped++;
					continue;
				}
				String name = line.substring(0, comma).trim();
				// Stored as the readers report it: word characters only, in groups of four
				String rfid = line.substring(comma + 1).replaceAll("\\W", "").replaceAll("(.{4})(?!$)", "$1 ");
				if (name.length() == 0 || rfid.length() == 0 || myDbHelper.tagsd.queryForTagByRFID(rfid) != null)
				{
					skipped++;
					continue;
				}
				IVTag tag = new IVTag(-1, rfid, name, ToolBox.generateUUID(), System.currentTimeMillis());
				myDbHelper.tagsd.insertTag(tag);
				added++;
			}
			myDbHelper.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			myDbHelper.endTransaction();
			closeReader(reader);
			showImportDialog(SweetAlertDialog.ERROR_TYPE, "Import failed", "The file could not be imported.");
			return;
		}
		myDbHelper.endTransaction();
		closeReader(reader);
		showImportDialog(SweetAlertDialog.SUCCESS_TYPE, "Tag Import", added + " tag(s) imported\n" + skipped + " line(s) skipped");
	}

	private void closeReader(BufferedReader reader)
	{
		if (reader == null)
			return;
		try
		{
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Confirming closes the import screen.
	 */
	private void showImportDialog(int type, String title, String message)
	{
		SweetAlertDialog dialog = new SweetAlertDialog(this, type)
				.setTitleText(title)
				.setContentText(message)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
				{
					@Override
					public void onClick(SweetAlertDialog sDialog)
					{
						finish();
						sDialog.dismissWithAnimation();
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}
}
