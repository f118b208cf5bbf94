package co.bradevia.pop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensator.ZensatorActivity;
import com.zensator.server.ZensatorServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the game the way its user does: the Zensator server stand-in, AppActivity under
 * Robolectric, the dialogs it starts, and what the native stand-in prints.
 */
public class GameHarness
{
    public ZensatorServer server;
    public ActivityController<AppActivity> game;
    public ActivityController<ZensatorActivity> dialog;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream systemOut;

    public void start() throws Exception
    {
        startServer();
        systemOut = System.out;
        System.setOut( new PrintStream( printed, true ) );
        game = Robolectric.buildActivity( AppActivity.class ).setup();
    }

    public void stop()
    {
        if ( systemOut != null )
            System.setOut( systemOut );
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler( null );
    }

    public void startServer() throws Exception
    {
        server = new ZensatorServer( 18765 );
        server.start();
    }

    /** Sends a request to the server stand-in as another device would; gives the reply. */
    public String post( String path, String json ) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL( "http://127.0.0.1:18765" + path ).openConnection();
        conn.setDoOutput( true );
        try ( OutputStream os = conn.getOutputStream() )
        {
            os.write( json.getBytes( "UTF-8" ) );
        }
        return new String( ( conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream() ).readAllBytes(), "UTF-8" );
    }

    /** What the native stand-in and the code printed so far. */
    public String printed()
    {
        return printed.toString();
    }

    public void idle()
    {
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
        try
        {
            Thread.sleep( 10 );
        }
        catch ( InterruptedException e )
        {
        }
    }

    /** Lets the UI, the requests and the GL thread run until the condition holds; false after 15 s. */
    public boolean waitFor( BooleanSupplier condition )
    {
        for ( int i = 0; i < 1500; i++ )
        {
            if ( condition.getAsBoolean() )
                return true;
            idle();
        }
        return condition.getAsBoolean();
    }

    public boolean waitForPrinted( String line )
    {
        return waitFor( () -> printed().contains( line ) );
    }

    /** Starts the dialog that the game asked for, as the system would. */
    public ZensatorActivity openDialog()
    {
        waitFor( () -> shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedActivity() != null );
        Intent intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        dialog = Robolectric.buildActivity( ZensatorActivity.class, intent ).setup();
        return dialog.get();
    }

    /** Closes a finishing dialog as the system would. */
    public void closeDialog()
    {
        dialog.pause().stop().destroy();
        idle();
    }

    /** The visible view on the dialog with this text or hint, or null. */
    public TextView find( String text )
    {
        for ( TextView view : visibleTexts() )
        {
            if ( text.equals( view.getText().toString() ) || ( view instanceof EditText && text.equals( String.valueOf( view.getHint() ) ) ) )
                return view;
        }
        return null;
    }

    public boolean waitForView( String text )
    {
        return waitFor( () -> find( text ) != null && find( text ).isEnabled() );
    }

    public void type( String hint, String text )
    {
        waitForView( hint );
        find( hint ).setText( text );
    }

    public void click( String text )
    {
        if ( !waitForView( text ) )
            throw new AssertionError( "no enabled \"" + text + "\" on " + texts() );
        find( text ).performClick();
        idle();
    }

    /** Answers the dialog's Facebook sign-in as the user who signs in; gives the sign-in intent. */
    public Intent facebookSignIn( String id, String name, String email )
    {
        ZensatorActivity shown = dialog.get();
        waitFor( () -> shadowOf( shown ).peekNextStartedActivityForResult() != null );
        Intent signIn = shadowOf( shown ).getNextStartedActivityForResult().intent;
        shadowOf( shown ).receiveResult( signIn, android.app.Activity.RESULT_OK,
                new Intent().putExtra( "id", id ).putExtra( "name", name ).putExtra( "email", email ) );
        return signIn;
    }

    /** Picks an entry of the dialog's spinner as a user would. */
    public void select( String item )
    {
        waitFor( () -> spinner() != null );
        Spinner spinner = spinner();
        for ( int i = 0; i < spinner.getCount(); i++ )
        {
            if ( item.equals( spinner.getItemAtPosition( i ) ) )
                spinner.setSelection( i );
        }
        idle();
    }

    private Spinner spinner()
    {
        for ( View view : shown( dialog.get().getWindow().getDecorView(), new ArrayList<View>() ) )
        {
            if ( view instanceof Spinner )
                return (Spinner) view;
        }
        return null;
    }

    /** The assistive button on the game screen, or null while there is none. */
    public ImageButton assistive()
    {
        ViewGroup content = game.get().findViewById( android.R.id.content );
        for ( int i = 0; i < content.getChildCount(); i++ )
        {
            if ( content.getChildAt( i ) instanceof ImageButton )
                return (ImageButton) content.getChildAt( i );
        }
        return null;
    }

    /** The texts on the dialog's screen, top to bottom. */
    public List<String> texts()
    {
        List<String> texts = new ArrayList<String>();
        for ( TextView view : visibleTexts() )
            texts.add( view.getText().length() > 0 ? view.getText().toString() : "[" + view.getHint() + "]" );
        return texts;
    }

    /** The shown views on the dialog that hold text, and its text fields. */
    private List<TextView> visibleTexts()
    {
        List<TextView> found = new ArrayList<TextView>();
        for ( View view : shown( dialog.get().getWindow().getDecorView(), new ArrayList<View>() ) )
        {
            if ( view instanceof TextView && ( ( (TextView) view ).length() > 0 || view instanceof EditText ) )
                found.add( (TextView) view );
        }
        return found;
    }

    /** The view and the views under it that are shown, in drawing order. */
    private static List<View> shown( View view, List<View> found )
    {
        if ( view.getVisibility() != View.VISIBLE )
            return found;
        found.add( view );
        for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
            shown( ( (ViewGroup) view ).getChildAt( i ), found );
        return found;
    }
}
