package kd.bos.list;

/**
 * Host stand-in: a column showing the picture of a user (not exported).
 */
public class AvatarListColumn extends ListColumn {
}
