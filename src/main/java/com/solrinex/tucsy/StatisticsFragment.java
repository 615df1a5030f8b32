/*
 * Shows driving statistics: DPF regeneration averages, fuel used since refuelling, and weekly,
 * monthly and all-time trip summaries with their top three places. onCreateView starts a
 * TucsyHelpers.TripStatsTask on the thread pool. Its progress and completion callbacks both go to
 * onStatsLoaded, which copies each result field into this fragment and redraws through
 * updateViews. A summary card becomes visible only once its summary is non-null. Each text update
 * goes through setText, which skips a missing view or id.
 */
package com.solrinex.tucsy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrinex.tucsy.data.TripDao3;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StatisticsFragment extends Fragment {

    /**
     * -1 means not yet loaded. updateViews shows "--" for any of these values that is not above
     * zero.
     */
    private float avgRegenLength = -1; // km
    private float avgRegenDistance = -1; // km
    /**
     * Always printed as a number, so it shows 0 before loading.
     */
    private int interruptedRegen = 0;
    private float fuelSinceRefuel = -1;
    /**
     * Null until the task supplies it; the matching card keeps its layout visibility until then.
     */
    private TripDao3.TripStats weekSummary;
    private TripDao3.TripStats monthSummary;
    private TripDao3.TripStats allSummary;
    /**
     * Place lists in rank order; only the first three entries are displayed.
     */
    private List<TripDao3.TripSummary> allPlaces;
    private List<TripDao3.TripSummary> weekPlaces;
    private List<TripDao3.TripSummary> monthPlaces;

    public StatisticsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);
        // Started with the application context. The anonymous listener still holds this fragment
        // through StatisticsFragment.this.
        TucsyHelpers.TripStatsTask task = new TucsyHelpers.TripStatsTask(getActivity().getApplicationContext(),
                new TucsyHelpers.TripStatsTask.Listener() {
            @Override
            public void onStatsLoaded(TucsyHelpers.TripStatsTask task) {
                StatisticsFragment.this.onStatsLoaded(task);
            }

            // Progress uses the same handler, so each progress report redraws with whatever the
            // task holds at that moment.
            @Override
            public void onStatsProgress(TucsyHelpers.TripStatsTask task) {
                StatisticsFragment.this.onStatsLoaded(task);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    /**
     * Returns without effect when the fragment has no view yet or the id is not in it; for
     * example, getView() is null before onCreateView returns.
     */
    void setText(View view, int id, String value) {
        if (view == null) {
            return;
        }
        TextView tv = view.findViewById(id);
        if (tv == null) {
            return;
        }
        tv.setText(value);
    }

    private void updateViews() {
        View view = getView();

        // %.1f keeps one decimal, so 83.46 shows as 83.5 KM, while zero or the -1 marker shows
        // "--".
        setText(view, R.id.statsAvgRgnLength, avgRegenLength > 0 ? String.format("%.1f KM", avgRegenLength) : "--");
        setText(view, R.id.statsAvgRgnDistance, avgRegenDistance > 0 ? String.format("%.0f KM", avgRegenDistance) : "--");
        setText(view, R.id.interruptedRgn, String.format("%d", interruptedRegen));
        setText(view, R.id.fuelUsageSinceLastRefuel, fuelSinceRefuel > 0 ? String.format("%.0f L", fuelSinceRefuel) : "--");

        if (weekSummary != null) {
            // Date reads startTime as epoch milliseconds, and the pattern prints day/month/year in
            // the device's default time zone.
            Date startDate = new Date(weekSummary.startTime);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            setText(view, R.id.wStartDate, sdf.format(startDate));
            setText(view, R.id.wDistance, String.format("%d KM", weekSummary.distance));
            setText(view, R.id.wTime, TucsyHelpers.formatDuration(weekSummary.duration));
            setText(view, R.id.wAvgTripLength, String.format("%.0f KM", weekSummary.avgTripLength));
            // avgTripTime is cast to long, which drops any fraction before formatting.
            setText(view, R.id.wAvgTripTime, TucsyHelpers.formatDuration((long) weekSummary.avgTripTime));
            setText(view, R.id.wConsumption, String.format("%.1f km/L", weekSummary.consumption));

            if (weekPlaces != null) {
                // Slots are filled one at a time, so with only two places the third slot keeps
                // whatever text it had.
                if (weekPlaces.size() >= 1) {
                    setText(view, R.id.wPlace1, weekPlaces.get(0).place);
                    setText(view, R.id.wPlace1Count, String.format("%d times", weekPlaces.get(0).count));
                }
                if (weekPlaces.size() >= 2) {
                    setText(view, R.id.wPlace2, weekPlaces.get(1).place);
                    setText(view, R.id.wPlace2Count, String.format("%d times", weekPlaces.get(1).count));
                }
                if (weekPlaces.size() >= 3) {
                    setText(view, R.id.wPlace3, weekPlaces.get(2).place);
                    setText(view, R.id.wPlace3Count, String.format("%d times", weekPlaces.get(2).count));
                }
            }

            // The card is revealed only after its fields are filled.
            view.findViewById(R.id.stats_weekly_card).setVisibility(View.VISIBLE);
        }

        if (monthSummary != null) {
            Date startDate = new Date(monthSummary.startTime);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            setText(view, R.id.mStartDate, sdf.format(startDate));
            setText(view, R.id.mDistance, String.format("%d KM", monthSummary.distance));
            setText(view, R.id.mTime, TucsyHelpers.formatDuration(monthSummary.duration));
            setText(view, R.id.mAvgTripLength, String.format("%.0f KM", monthSummary.avgTripLength));
            setText(view, R.id.mAvgTripTime, TucsyHelpers.formatDuration((long) monthSummary.avgTripTime));
            setText(view, R.id.mConsumption, String.format("%.1f km/L", monthSummary.consumption));

            if (monthPlaces != null) {
                if (monthPlaces.size() >= 1) {
                    setText(view, R.id.mPlace1, monthPlaces.get(0).place);
                    setText(view, R.id.mPlace1Count, String.format("%d times", monthPlaces.get(0).count));
                }
                if (monthPlaces.size() >= 2) {
                    setText(view, R.id.mPlace2, monthPlaces.get(1).place);
                    setText(view, R.id.mPlace2Count, String.format("%d times", monthPlaces.get(1).count));
                }
                if (monthPlaces.size() >= 3) {
                    setText(view, R.id.mPlace3, monthPlaces.get(2).place);
                    setText(view, R.id.mPlace3Count, String.format("%d times", monthPlaces.get(2).count));
                }
            }

            view.findViewById(R.id.stats_monthly_card).setVisibility(View.VISIBLE);
        }

        if (allSummary != null) {
            Date startDate = new Date(allSummary.startTime);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            setText(view, R.id.allStartDate, sdf.format(startDate));
            setText(view, R.id.allDistance, String.format("%d KM", allSummary.distance));
            setText(view, R.id.allTime, TucsyHelpers.formatDuration(allSummary.duration));
            setText(view, R.id.allAvgTripLength, String.format("%.0f KM", allSummary.avgTripLength));
            setText(view, R.id.allAvgTripTime, TucsyHelpers.formatDuration((long) allSummary.avgTripTime));
            setText(view, R.id.allConsumption, String.format("%.1f km/L", allSummary.consumption));

            if (allPlaces != null) {
                if (allPlaces.size() >= 1) {
                    setText(view, R.id.allPlace1, allPlaces.get(0).place);
                    setText(view, R.id.allPlace1Count, String.format("%d times", allPlaces.get(0).count));
                }
                if (allPlaces.size() >= 2) {
                    setText(view, R.id.allPlace2, allPlaces.get(1).place);
                    setText(view, R.id.allPlace2Count, String.format("%d times", allPlaces.get(1).count));
                }
                if (allPlaces.size() >= 3) {
                    setText(view, R.id.allPlace3, allPlaces.get(2).place);
                    setText(view, R.id.allPlace3Count, String.format("%d times", allPlaces.get(2).count));
                }
            }

            view.findViewById(R.id.stats_all_card).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies every result field, replacing earlier values even with null, then redraws.
     */
    void onStatsLoaded(TucsyHelpers.TripStatsTask task) {
        avgRegenLength = task.avgRegenLength;
        avgRegenDistance = task.avgRegenDistance;
        interruptedRegen = task.interruptedRegen;
        allPlaces = task.allTrips;
        weekPlaces = task.weekTrips;
        monthPlaces = task.monthTrips;
        fuelSinceRefuel = task.fuelSinceRefuel;

        weekSummary = task.weekSummary;
        monthSummary = task.monthSummary;
        allSummary = task.totalSummary;

        // Redraw errors are discarded so that a callback arriving after the view is gone does not
        // throw out of the task's listener.
        try {
            updateViews();
        } catch (Throwable t) {

        }
    }
}
