package app.control.util;

import app.layout.model.AbstractLayoutVisitor;

final class NoopVisitor extends AbstractLayoutVisitor<Void> {

}
