/*
 * Lists eleven help topics and opens the video link of whichever one is tapped. onCreate builds
 * the topics from string resources, shows them through a plain one-line ArrayAdapter and, on a
 * tap, hands that topic's videoURL to whatever app handles ACTION_VIEW for the parsed URI.
 */
package com.fenvavel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvavel.util.HelpVideoLink;

import java.util.ArrayList;

public class ActivityHelpVideoLinks extends Activity
{

    ListView listViewHelpVideoLinks;
    /**
     * Backs the adapter; its order must match the rows so that a tap position indexes the right
     * topic.
     */
    ArrayList<HelpVideoLink> helpTopics;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_video_links);

        listViewHelpVideoLinks = findViewById(R.id.listViewHelpVideoLinks);

        helpTopics = createHelpVideoLinksArray();

        // simple_list_item_1 shows one TextView per row, filled with each item's toString().
        ArrayAdapter<HelpVideoLink> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, helpTopics);

        listViewHelpVideoLinks.setAdapter(arrayAdapter);

        listViewHelpVideoLinks.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position comes from the adapter over helpTopics, so it is a valid index into
                // that same list.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(helpTopics.get(position).videoURL));
                startActivity(i);
            }
        });
    }


    /**
     * Builds the topics in display order; each title is fixed text while its URL comes from a
     * string resource, so links can change without touching this code.
     */
    public ArrayList<HelpVideoLink> createHelpVideoLinksArray()
    {
        HelpVideoLink connectToReaderRLink = new HelpVideoLink("Connect To The RFID Reader", "",getResources().getString(R.string.help_rfid_connect));

        HelpVideoLink tagAssignmentLink = new HelpVideoLink("Tag Assignment", "",getResources().getString(R.string.help_tag_assignment));

        HelpVideoLink jobAssignmentLink = new HelpVideoLink("Job Assignment", "",getResources().getString(R.string.help_job_assignment));

        HelpVideoLink fixedJobScanLink = new HelpVideoLink("Fixed Job Scan", "",getResources().getString(R.string.help_fixed_job_scan));

        HelpVideoLink jobDispatchLink = new HelpVideoLink("Job Dispatch/Allocation", "",getResources().getString(R.string.help_job_dispatch));

        HelpVideoLink jobPickUpLink = new HelpVideoLink("Job Pickup", "",getResources().getString(R.string.help_job_pickup));

        HelpVideoLink syncFunctionLink = new HelpVideoLink("Sync Function", "",getResources().getString(R.string.help_sync_function));

        HelpVideoLink tagEditLink = new HelpVideoLink("Tag Edit", "",getResources().getString(R.string.help_tag_edit));

        HelpVideoLink jobEditLink = new HelpVideoLink("Job Edit", "",getResources().getString(R.string.help_job_edit));

        HelpVideoLink jobDeleteLink = new HelpVideoLink("Job Delete", "",getResources().getString(R.string.help_job_delete));

        HelpVideoLink groupAssignmentLink = new HelpVideoLink("Group Assignment", "",getResources().getString(R.string.help_group_assignment));

        // Initial capacity 11 matches the number of topics added below; adding more only grows the
        // list.
        ArrayList<HelpVideoLink> returnList = new ArrayList<>(11);

        // The add order here is the order the rows appear on screen.
        returnList.add(connectToReaderRLink);
        returnList.add(tagAssignmentLink);
        returnList.add(jobAssignmentLink);
        returnList.add(fixedJobScanLink);
        returnList.add(jobDispatchLink);
        returnList.add(jobPickUpLink);
        returnList.add(syncFunctionLink);
        returnList.add(tagEditLink);
        returnList.add(jobEditLink);
        returnList.add(jobDeleteLink);
        returnList.add(groupAssignmentLink);

        return returnList;
    }
}
