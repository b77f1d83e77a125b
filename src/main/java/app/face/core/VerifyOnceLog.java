package app.face.core;

/**
 * Row type of VerifyOnceLogInsertAdapter; that adapter binds no values.
 */
public final class VerifyOnceLog extends BaseDbEntry {
}
