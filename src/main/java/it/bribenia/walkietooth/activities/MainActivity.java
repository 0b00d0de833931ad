/*
 * Holds the main screens in one container and hands a connected socket to SocketMediator before it
 * opens CommunicationActivity, which finishes at once if setSocket was not called first.
 */
package it.bribenia.walkietooth.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.bribenia.walkietooth.R;
import it.bribenia.walkietooth.fragments.MainFragment;
import it.bribenia.walkietooth.misc.GenericSocket;
import it.bribenia.walkietooth.misc.SocketMediator;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, MainFragment.newInstance()).commit();
        }
    }

    /**
     * replace removes whatever the container shows; with addToBackStack true, back brings that
     * screen back, and with false it is gone.
     */
    public void loadFragment(boolean addToBackStack, Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Must come before startCommunication, because the new screen reads the socket from the
     * mediator in its onCreate.
     */
    public void setSocket(GenericSocket socket) {
        SocketMediator.setSocket(socket);
    }

    /**
     * The connect screen leaves the back stack, so closing the communication screen returns to the
     * main screen.
     */
    public void startCommunication(int mode, String username) {
        // Pops only the top back-stack entry, and the fragment manager carries out the pop
        // asynchronously.
        getSupportFragmentManager().popBackStack();
        Intent intent = new Intent(this, CommunicationActivity.class);
        intent.putExtra(CommunicationActivity.EXTRA_MODE, mode);
        intent.putExtra(CommunicationActivity.EXTRA_USERNAME, username);
        startActivity(intent);
    }
}
