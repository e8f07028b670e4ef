/*
 * Row view that shows one passenger's name, type and id from a Passenger object. Its layout also
 * holds seat type and price fields, which init hides.
 */
package com.bellalio.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellalio.dahuoji.R;
import com.bellalio.dahuoji.entity.Passenger;

public class PassengerView extends FrameLayout {

    private TextView passengerNameTextView;
    private TextView passengerTypeTextView;
    private TextView seatTypeTextView;
    private TextView passengerIdTextView;
    private TextView ticketPriceTextView;

    private Passenger mPassenger;

    public PassengerView(Context context) {
        super(context);
        init();
    }

    public PassengerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PassengerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PassengerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_passenger, this);

        passengerNameTextView = (TextView) findViewById(R.id.tv_passenger_name);
        passengerTypeTextView = (TextView) findViewById(R.id.tv_passenger_type);
        seatTypeTextView = (TextView) findViewById(R.id.tv_ticket_seat_type);
        passengerIdTextView = (TextView) findViewById(R.id.tv_passenger_id);
        ticketPriceTextView = (TextView) findViewById(R.id.tv_ticket_price);

        // Seat type and price are hidden here, and no method in this class shows them again or
        // sets their text.
        seatTypeTextView.setVisibility(GONE);
        ticketPriceTextView.setVisibility(GONE);
    }

    /**
     * Stores the passenger and refreshes the texts immediately.
     */
    public void setPassenger(Passenger passenger) {
        this.mPassenger = passenger;
        update();
    }

    private void update() {
        // A null passenger leaves the previous texts in place instead of clearing them.
        if (mPassenger != null) {
            passengerNameTextView.setText(mPassenger.getName());
            passengerTypeTextView.setText(mPassenger.getTypeName());
            passengerIdTextView.setText(mPassenger.getId());
        }

    }
}
