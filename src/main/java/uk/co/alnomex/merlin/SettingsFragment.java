package uk.co.alnomex.merlin;

/**
 * This class has no members.
 */
public class SettingsFragment
{

}
