package app.model;

/** Sends one payment method of the signed-in user, changed (default flag included); the same fields as an AddCardRequest. */
public class UpdateCardRequest extends AddCardRequest {
}
