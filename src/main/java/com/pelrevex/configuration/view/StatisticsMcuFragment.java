/*
 * Statistics screen variant that prefixes the title with "MCU -> " and has no help.
 */
package com.pelrevex.configuration.view;

public class StatisticsMcuFragment extends StatisticsFragment {
    @Override
    protected String getTitle() {
        return "MCU -> " + super.getTitle();
    }

    @Override
    protected Integer getHelpText() {
        return null;
    }
}
