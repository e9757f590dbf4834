package paymentprefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

/**
 * The bank cards last loaded from the payment gate: the client's own cards, and the cards of each
 * family owner (by the owner's gate id). They live as long as the process; the gate is the source.
 */
public final class CardCache {

    private static final List<CardForStorage> cards = new ArrayList<>();
    private static final Map<String, List<CardForStorage>> ownerCards = new HashMap<>();

    private CardCache() {
    }

    public static synchronized List<CardForStorage> getCards() {
        return new ArrayList<>(cards);
    }

    public static synchronized int getCardsCount() {
        return cards.size();
    }

    public static synchronized void saveCards(List<CardForStorage> list) {
        cards.clear();
        cards.addAll(list);
    }

    public static synchronized void addCard(CardForStorage card) {
        cards.add(card);
    }

    public static synchronized void removeCard(CardForStorage card) {
        for (int i = cards.size() - 1; i >= 0; i--) {
            if (cards.get(i).getCardId().equalsIgnoreCase(card.getCardId())) {
                cards.remove(i);
            }
        }
    }

    public static synchronized List<CardForStorage> getCardsForOwner(String ownerId) {
        List<CardForStorage> list = ownerCards.get(ownerId);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    public static synchronized void saveCardsForOwner(String ownerId, List<CardForStorage> list) {
        ownerCards.put(ownerId, new ArrayList<>(list));
    }

    public static synchronized void clear() {
        cards.clear();
    }

    public static synchronized void clearOwnerCards() {
        ownerCards.clear();
    }
}
