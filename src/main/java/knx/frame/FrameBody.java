package knx.frame;

/**
 * Superclass for the body of Frames, e.g. the payload of CemiFrame.
 */
abstract class FrameBody extends KnxPayload {
}
