package co.bradevia.pop;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its user does (README's start command): the Zensator server stand-in,
 * AppActivity, the game's ZensatorSDK.Login(), then prints the texts on the Zensator dialog.
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        GameHarness game = new GameHarness();
        game.start();
        ZensatorSDK.Login();
        game.openDialog();
        game.waitForView( "Register" );
        List<String> texts = game.texts();
        String printed = game.printed();
        game.stop();

        for ( ShadowLog.LogItem item : ShadowLog.getLogs() )
        {
            if ( item.tag.matches( "TalkingDataGA|ShareSDK|SFCommonSDKInterface|SFNativeAdapter" ) )
                System.out.println( item.tag + ": " + item.msg );
        }
        System.out.print( printed );
        System.out.println( "Zensator dialog:" );
        for ( String text : texts )
            System.out.println( "  " + text );
    }
}
