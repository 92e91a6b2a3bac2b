/*
 * Concrete synth editor activity with all behaviour inherited from SynthBaseAct.
 */
package net.pellaro.android.Views.Editor;

public class SynthAct extends SynthBaseAct 
{
}
