/*
 * Kinds of contact link: NONE plus nine named channels.
 */
package feedback;

public enum ChatLinkType {
    NONE,
    PHONE,
    MAIL,
    WHATSAPP,
    VIBER,
    VK,
    TELEGRAM,
    OK,
    INSTAGRAM,
    FACEBOOK
}
